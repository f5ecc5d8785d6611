/*
 * Unpacks a zip archive into a directory, and packs a list of files or the top-level contents of a
 * folder into one zip archive. Both directions copy data through a 1024-byte buffer. Both rely on
 * createFile to make the target file and any missing parent directories first. zipByFolder only
 * lists the folder and hands the result to zip. unzip refuses entries whose resolved path falls
 * outside the target directory.
 */
package com.lordefen.ocmlogger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class ZipUtil {

    private val TAG = "ZipUtil"

    fun getTAG(): String {
        return TAG
    }

    /**
     *  解压zip
     * @param zipFile ： 压缩文件
     * @param descDir  ：解压到哪个目录
     */
    fun unzip(zipFile : String, descDir : String){
        // Streams and the archive are declared outside try so finally can close whatever was open
        // when an exception interrupts the loop.
        var inputStream : InputStream?=null
        var outputStream : OutputStream?=null
        var archive : ZipFile?=null
        try {
            // 1.定义压缩文件
            val zipFile = ZipFile(zipFile).also { archive = it }
            // 2.获取压缩文件的实体
            val entries = zipFile.entries()
            while(entries.hasMoreElements()){
                val zipEntry = entries.nextElement()
                val zipEntryName = zipEntry.name
                // 跳过会解压到目标目录之外的条目
                val destDir = File(descDir).canonicalPath
                // An entry such as ../a.txt resolves outside destDir and is skipped. The trailing
                // separator also stops a sibling such as /data/outX from passing a check for
                // /data/out, and an entry resolving to destDir itself is skipped as well.
                if (!File(descDir, zipEntryName).canonicalPath.startsWith(destDir + File.separator)) {
                    continue
                }
                // 目录条目只创建文件夹
                if (zipEntry.isDirectory) {
                    // Directory entries only produce folders, and files get their parents from
                    // createFile anyway, so entry order does not matter.
                    File(descDir, zipEntryName).mkdirs()
                    continue
                }
                // 获取文件输入流
                inputStream = zipFile.getInputStream(zipEntry)
                // 创建输出文件
                val file = createFile("$descDir${File.separator}$zipEntryName")
                // 写入文件
                outputStream = FileOutputStream(file)
                var len =0
                // 创建数组，这里的大小可以指定 通常1024的倍数即可
                val bytes = ByteArray(1024)
                while (true){
                    // read returns -1 at the end of the entry, and only the len bytes actually
                    // filled are written.
                    len = inputStream.read(bytes)
                    if(len<=0){
                        break
                    }
                    outputStream.write(bytes,0,len)
                }
                // 关闭流
                inputStream.close()
                // Both streams are closed after every entry so each file is complete before the
                // next. The finally block closes the last pair again, and the archive.
                outputStream.close()
            }
        }finally {
            inputStream?.close()
            outputStream?.close()
            archive?.close()
        }
    }

    /**
     * Existing files are returned as they are, and the FileOutputStream opened on them afterwards
     * truncates them, so earlier contents are overwritten.
     */
    private fun createFile(filePath: String) : File{
        val file = File(filePath)
        val parentFile = file.parentFile
        if (!parentFile.exists()){
            parentFile.mkdirs()
        }
        if (!file.exists()){
            file.createNewFile()
        }
        return file
    }

    /**
     * 压缩zip
     * @param files : 需要压缩的文件
     * @param zipFilePath ：压缩后的保存路径
     */
    fun zip(files: List<File>, zipFilePath : String){
        // With an empty list, no archive file is created at all.
        if(files.isEmpty()){
            return
        }
        val file = createFile(zipFilePath)
        var zipOutputStream : ZipOutputStream ?=null
        var fileInputStream : FileInputStream ?=null
        // Missing sources are skipped. Each entry is named by the file name alone, so two sources
        // with the same name make putNextEntry throw a ZipException.
        try {
            // 1.把输出一个zip文件
            zipOutputStream = ZipOutputStream(FileOutputStream(file))
            // 2.遍历文件操作
            files.forEach { srcFile ->
                if (!srcFile.exists()){
                    //文件不存在
                    return@forEach
                }
                // 添加进zip实体
                zipOutputStream.putNextEntry(ZipEntry(srcFile.name))
                // 文件输入流
                fileInputStream = FileInputStream(srcFile)
                var length = 0
                val buffer = ByteArray(1024)
                while (true){
                    length = fileInputStream!!.read(buffer)
                    if (length>0){
                        zipOutputStream.write(buffer,0,length)
                    }else{
                        // At end of file the entry is closed before the next putNextEntry starts a
                        // new one.
                        zipOutputStream.closeEntry()
                        fileInputStream!!.close()
                        break
                    }
                }
            }
            // 3.关闭流
        }finally {
            // Closing the ZipOutputStream writes the archive's central directory, and without it
            // the output is not a readable zip.
            zipOutputStream?.close()
        }
    }

    /**
     * 压缩zip 通过文件夹
     * @param fileDir : 文件夹目录
     * @param zipFilePath : 目录保存路径
     */
    fun zipByFolder(fileDir : String, zipFilePath : String){
        // 1.校验文件夹
        val file = File(fileDir)
        // A missing path or a plain file does nothing. Only direct children are passed on, so the
        // archive holds flat names.
        if (file.exists() && file.isDirectory){
            val listFiles = file.listFiles()
            zip(listFiles.toList(),zipFilePath)
        }
    }
}
