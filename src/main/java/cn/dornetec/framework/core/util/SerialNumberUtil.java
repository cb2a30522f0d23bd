/*
 * Hands out serial numbers per app and type, shaped APPID_TYPE_ plus a yyMMdd prefix and a counter
 * that restarts at 001 each day; the current number is kept in the serial number config store.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.config.dao.ISerialNumberConfigDao;
import cn.dornetec.framework.config.dao.impl.mongo.SerialNumberConfigDaoImpl;
import cn.dornetec.framework.config.model.P_SerialNumberConfigEntry;

/**
 * 数字递增流水号码工具
 *
 */
public class SerialNumberUtil {

    /**
     * Synchronized on the class so two callers in one JVM cannot read the same current number.
     * E.g. appId crm and type order give configId CRM_ORDER. If the stored number's date prefix
     * equals today's, it is incremented (…001 becomes …002); otherwise it restarts at today's date
     * followed by 001.
     */
    public synchronized static String getNewSerialNumber(String appId,String type) throws Exception {
        ISerialNumberConfigDao serialNumberConfigDao = new SerialNumberConfigDaoImpl();
        String serialNumber = "";
        String configId = appId.toUpperCase() + "_" + type.toUpperCase();
        P_SerialNumberConfigEntry serialNumberConfig = serialNumberConfigDao.getByConfigId(configId);
        if (serialNumberConfig == null) {
            int no = Integer.parseInt(DateTimeUtil.getNow("yyMMdd") + "001");
            serialNumberConfig = new P_SerialNumberConfigEntry();
            serialNumberConfig.setCurrentNo(no);
            serialNumberConfig.setConfigId(configId);

            serialNumber = configId + "_" + no;
        } else {
            int no = serialNumberConfig.getCurrentNo();
            //截取其中的日期
            String todayNum = String.valueOf(no).substring(0, 6);
            if (!DateTimeUtil.getNow("yyMMdd").equals(todayNum)) {
                no = Integer.parseInt(DateTimeUtil.getNow("yyMMdd") + "001");
            } else {
                no = no + 1;
            }
            serialNumber = configId + "_" + no;
            serialNumberConfig.setCurrentNo(no);
        }
        // Saved before returning, so the next call starts from this number.
        serialNumberConfigDao.save(serialNumberConfig);
        return serialNumber;
    }
}
