/*
 * Encrypts and decrypts stored passwords with DES and carries the ciphertext as Base64 text. Both
 * directions build the same key through getKey on every call. decrypt is lenient: input that fails
 * Base64 decoding or decryption comes back unchanged, so passwords stored as plain text keep
 * working.
 */
package cn.dornetec.framework.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * DES加解密工具类,用于数据源、配置项、邮箱等存储的密码。
 * 密文为DES(ECB/PKCS5Padding)加密结果的base64字符串
 */
public class DesUtil {

	/**
	 * 加解密使用的密钥(取前8个字节)
	 */
	private static final String DES_KEY = "DtPwdKey";

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	/**
	 * 加密字符串,返回base64密文
	 * 
	 * @param data 明文
	 * @return 密文,明文为空时原样返回
	 * @throws Exception
	 */
	public static String encrypt(String data) throws Exception {
		if (StringUtils.isEmpty(data)) {
			// Null and the empty string pass through unchanged, so encrypt(null) returns null
			// without error.
			return data;
		}
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		byte[] bytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * 解密存储的密码。空值原样返回;不是本工具加密的内容(如直接填写的明文)无法解密,也原样返回
	 * 
	 * @param data 密文
	 * @return 明文
	 */
	public static String decrypt(String data) {
		// This check is broader than the one in encrypt: whitespace-only input is also returned as
		// is.
		if (StringUtils.isBlank(data)) {
			return data;
		}
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, getKey());
			// Trimming lets surrounding whitespace, such as a trailing newline in a stored value,
			// pass Base64 decoding.
			byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(data.trim()));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtil.debug("DesUtil.decrypt:内容不是有效的密文,按明文使用," + e.getMessage());
			return data;
		}
	}

	private static SecretKey getKey() throws Exception {
		// DESKeySpec uses the first 8 bytes of the key and throws if fewer are supplied.
		DESKeySpec keySpec = new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8));
		return SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	}
}
