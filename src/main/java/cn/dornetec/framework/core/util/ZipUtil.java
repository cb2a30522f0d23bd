/*
 * Packs a directory tree into a zip file and unpacks a zip file into a directory. zip walks the
 * tree through the recursive addToZip and gives each entry a slash-separated path relative to the
 * source root; fileToZip only adds the .zip suffix. unzip resolves each entry against the
 * canonical destination path and refuses any entry that would land outside it before writing. It
 * can delete the archive afterwards.
 */
package cn.dornetec.framework.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * zip压缩与解压工具类
 */
public class ZipUtil {

	/**
	 * 把目录下的所有文件(包括子目录)压缩为zip文件, 压缩包中的路径相对于该目录,
	 * 例如 srcDir/config/a.json 在压缩包中为 config/a.json
	 *
	 * @param srcDir      要压缩的目录
	 * @param zipDir      zip文件存放的目录, 不存在时创建
	 * @param zipFileName zip文件名称(含.zip后缀)
	 * @throws Exception
	 */
	public static void zip(String srcDir, String zipDir, String zipFileName) throws Exception {
		File srcDirFile = FileUtils.getFile(srcDir);
		File zipDirFile = FileUtils.getFile(zipDir);
		// If the directory cannot be created, the FileOutputStream below fails with
		// FileNotFoundException.
		if (!zipDirFile.exists()) {
			zipDirFile.mkdirs();
		}
		File zipFile = new File(zipDirFile, zipFileName);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// The empty entry path means the root directory gets no entry of its own, and its
			// children start at the top level of the archive.
			addToZip(zos, srcDirFile, "");
		}
		LogUtil.debug("压缩目录:" + srcDir + "=>" + zipFile.getPath());
	}

	/**
	 * 把目录下的文件压缩为 zipDir/fileName.zip
	 *
	 * @param sourceFilePath 要压缩的目录
	 * @param zipDir         zip文件存放的目录, 不存在时创建
	 * @param fileName       zip文件名称(不含.zip后缀)
	 * @throws Exception
	 */
	public static void fileToZip(String sourceFilePath, String zipDir, String fileName) throws Exception {
		// For example, name backup gives zipDir/backup.zip.
		zip(sourceFilePath, zipDir, fileName + ".zip");
	}

	/**
	 * 解压zip文件到指定目录
	 *
	 * @param zipFilePath   zip文件路径
	 * @param destDir       解压到的目录, 不存在时创建
	 * @param deleteZipFile 解压后是否删除zip文件
	 * @throws Exception 压缩包中的路径超出解压目录时(如 ../a.txt)
	 */
	public static void unzip(String zipFilePath, String destDir, boolean deleteZipFile) throws Exception {
		File destDirFile = FileUtils.getFile(destDir);
		if (!destDirFile.exists()) {
			destDirFile.mkdirs();
		}
		// The trailing separator stops a sibling such as /tmp/out2/x from passing a check against
		// /tmp/out.
		String destDirPath = destDirFile.getCanonicalPath() + File.separator;
		try (ZipFile zipFile = new ZipFile(FileUtils.getFile(zipFilePath))) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(destDirFile, entry.getName());
				// Canonical form resolves .. and links, so an entry named sub/../../x resolves
				// outside the destination and is refused. Files already written stay, and the
				// archive is not deleted because the throw skips the code below.
				if (!outFile.getCanonicalPath().startsWith(destDirPath)) {
					throw new IOException("错误:压缩包中的文件路径超出了解压目录:" + entry.getName());
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// Parent directories are created here because an archive may list a file before
				// its directory entry, or have no directory entries at all.
				outFile.getParentFile().mkdirs();
				// FileOutputStream replaces an existing file of the same name.
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(outFile)) {
					IOUtils.copy(in, out);
				}
			}
		}
		// This is reached only when every entry was extracted without an exception.
		if (deleteZipFile) {
			FileUtils.forceDelete(FileUtils.getFile(zipFilePath));
		}
		LogUtil.debug("解压文件:" + zipFilePath + "=>" + destDir);
	}

	/**
	 * 把文件或目录加入压缩包, 目录递归加入
	 */
	private static void addToZip(ZipOutputStream zos, File file, String entryPath) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// An unreadable directory gives null and is left out, together with its own entry.
			if (children == null) {
				return;
			}
			// Subdirectories get an entry ending in /, which marks a directory in a zip, so empty
			// subdirectories survive a round trip.
			if (!entryPath.isEmpty()) {
				zos.putNextEntry(new ZipEntry(entryPath + "/"));
				zos.closeEntry();
			}
			for (File child : children) {
				// Entry paths always use /, whatever the platform's separator is.
				String childPath = entryPath.isEmpty() ? child.getName() : entryPath + "/" + child.getName();
				addToZip(zos, child, childPath);
			}
		} else {
			// The entry is closed after the copy. The try block closes only the file input,
			// leaving the zip stream open for the next entry.
			zos.putNextEntry(new ZipEntry(entryPath));
			try (InputStream in = new FileInputStream(file)) {
				IOUtils.copy(in, zos);
			}
			zos.closeEntry();
		}
	}
}
