/*
 * Defines the message categories that the send path tells apart, each with a code and a display
 * label. The shape annotation makes Jackson serialize each constant as an object holding those two
 * fields. getByCode scans the constants in order and returns null when none matches.
 */
package cn.dornetec.mqbus.util.rocketmq.Enum;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * MQ消息类别的枚举类
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum OnesMqEnum {

    /**
     * 普通消息
     */
    COMMON_MQ("COMMON_MQ", "普通消息"),
    /**
     * 顺序消息
     */
    ORDER_MQ("ORDER_MQ", "顺序消息"),
    /**
     * 延时消息
     */
    DELAY_MQ("DELAY_MQ","延时消息"),
    /**
     * 定时消息
     */
    TIME_MQ("TIME_MQ", "定时消息"),
    /**
     * MQ事务消息
     */
    TRANS_MQ("TRANS_MQ", "事务消息");

    OnesMqEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    //编码
    private String code;
    //名称
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 通过编码获取对应枚举，找不到时返回null
     */
    public static OnesMqEnum getByCode(String code) {
        for (OnesMqEnum onesMqEnum : OnesMqEnum.values()) {
            // The match is case-sensitive and calls equals on the stored code, so a null argument
            // matches nothing and the method returns null.
            if (onesMqEnum.getCode().equals(code)) {
                return onesMqEnum;
            }
        }
        return null;
    }

}
