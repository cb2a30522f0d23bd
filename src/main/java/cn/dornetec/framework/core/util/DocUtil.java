package cn.dornetec.framework.core.util;

/**
 * DocumentUtil的短名称
 *
 */
public class DocUtil  extends DocumentUtil {
		


}
