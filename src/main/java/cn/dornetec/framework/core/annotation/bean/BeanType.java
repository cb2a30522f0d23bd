/*
 * Plain string constants naming bean categories, used as values for BeanConfig.beanType, whose
 * default is CONTROLLER.
 */
package cn.dornetec.framework.core.annotation.bean;

public class BeanType {

    /**
     * These are compile-time constants, so annotation elements such as BeanConfig.beanType can use
     * them as defaults; annotation defaults must be constants.
     */
    public static final String CONTROLLER = "Controller";

    public static final String SERVICE = "Service";

    public static final String DAO = "Dao";

    public static final String MODEL = "Model";

    public static final String VIEW = "View";

    public static final String VALIDATE = "Validate";

    public static final String EVENT = "Event";

    public static final String FILTERS = "Filters";

    public static final String SCHEDULER = "Scheduler";

    public static final String CONTROLSTRATEGY = "ControlStrategy";

    public static final String COMPONENT = "Component";
    
    public static final String PLUGIN = "Plugin";

    public static final String TESTER = "Tester";

    public static final String MODELRULE = "ModelRule";

}
