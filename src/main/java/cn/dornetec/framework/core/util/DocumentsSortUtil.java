package cn.dornetec.framework.core.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 类功能描述: 在内存中对 Document 列表进行排序与分组统计
 *
 */
public class DocumentsSortUtil {

	/**
	 * 按指定字段对文档列表排序(直接修改传入的列表)
	 * 两个值都是数字时按数值比较, 否则按字符串比较; 字段不存在的文档视为空字符串
	 * @param docs	文档列表
	 * @param desc	true-降序 false-升序
	 * @param fieldId	排序字段
	 */
	public static void sort(List<Document> docs, final boolean desc, final String fieldId) {
		if (docs == null || docs.size() < 2 || StringUtils.isBlank(fieldId)) {
			return;
		}
		Collections.sort(docs, new Comparator<Document>() {
			@Override
			public int compare(Document doc1, Document doc2) {
				int r;
				Object v1 = doc1.get(fieldId);
				Object v2 = doc2.get(fieldId);
				if (v1 instanceof Number && v2 instanceof Number) {
					r = Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
				} else {
					r = DocumentUtil.getString(doc1, fieldId).compareTo(DocumentUtil.getString(doc2, fieldId));
				}
				return desc ? -r : r;
			}
		});
	}

	/**
	 * 按分组字段对文档列表分组并计算平均值, 用分组结果替换列表中的原有文档(保持各组首次出现的顺序)
	 * 每个分组结果文档包含: 分组字段的值、total(Long, 该组的文档数)、avg(String, 平均值保留两位小数)
	 * 如: groupByAvg(docs, "actionMapUrl,actionName", "runTotalTime")
	 * @param docs	文档列表
	 * @param groupFieldIds	分组字段, 多个用逗号分隔
	 * @param avgFieldId	要计算平均值的字段, 值为空或不是数字时按0计算
	 */
	public static void groupByAvg(List<Document> docs, String groupFieldIds, String avgFieldId) {
		if (docs == null || docs.size() == 0) {
			return;
		}
		String[] groupFields = StringUtils.split(groupFieldIds, ",");
		Map<String, Document> groupDocs = new LinkedHashMap<String, Document>();
		Map<String, Double> groupSums = new LinkedHashMap<String, Double>();
		for (Document doc : docs) {
			StringBuilder groupKey = new StringBuilder();
			for (String fieldId : groupFields) {
				groupKey.append(DocumentUtil.getString(doc, fieldId.trim())).append('\u0001');
			}
			String key = groupKey.toString();
			Document groupDoc = groupDocs.get(key);
			if (groupDoc == null) {
				groupDoc = new Document();
				for (String fieldId : groupFields) {
					groupDoc.put(fieldId.trim(), doc.get(fieldId.trim()));
				}
				groupDoc.put("total", 0L);
				groupDocs.put(key, groupDoc);
				groupSums.put(key, 0d);
			}
			groupDoc.put("total", groupDoc.getLong("total") + 1);
			groupSums.put(key, groupSums.get(key) + getNumber(doc, avgFieldId));
		}
		DecimalFormat df = new DecimalFormat("0.00");
		List<Document> result = new ArrayList<Document>();
		for (Map.Entry<String, Document> entry : groupDocs.entrySet()) {
			Document groupDoc = entry.getValue();
			groupDoc.put("avg", df.format(groupSums.get(entry.getKey()) / groupDoc.getLong("total")));
			result.add(groupDoc);
		}
		docs.clear();
		docs.addAll(result);
	}

	/**
	 * 取字段的数值, 为空或不是数字时返回0
	 */
	private static double getNumber(Document doc, String fieldId) {
		Object value = doc.get(fieldId);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String str = DocumentUtil.getString(doc, fieldId).trim();
		try {
			return str.length() == 0 ? 0 : Double.parseDouble(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
