package cn.dornetec.framework.core.util.db.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Java对象与字节数组的序列化工具(Java标准序列化),用于在Redis中存取Java对象,对象必须实现Serializable
 */
public class SerializeUtil {

	/**
	 * 序列化一个对象
	 * 
	 * @param obj
	 * @return
	 * @throws IOException
	 */
	public static <T> byte[] serialize(T obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		return bos.toByteArray();
	}

	/**
	 * 反序列化一个对象
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		}
	}

	/**
	 * 序列化一个对象列表,列表按ArrayList保存
	 * 
	 * @param list
	 * @return
	 * @throws IOException
	 */
	public static <T> byte[] serializeList(List<T> list) throws IOException {
		return serialize(new ArrayList<T>(list));
	}

	/**
	 * 反序列化一个对象列表
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> unserializeList(byte[] bytes) throws IOException, ClassNotFoundException {
		return (List<T>) unserialize(bytes);
	}
}
