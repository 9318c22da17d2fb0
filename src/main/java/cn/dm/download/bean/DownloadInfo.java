package cn.dm.download.bean;

import java.io.Serializable;

/**
 * 下载信息Bean
 */
public final class DownloadInfo implements Serializable {

    /**
     * 序列化版本
     */
    private static final long serialVersionUID = 4178207691024139071L;

    /**
     * 下载地址
     */
    private String url;
    
    /**
     * 保存地址
     */
    private String savePath;

    /**
     * 错误代码
     */
    private int errorCode;

    /**
     * 续传标识
     */
    private int resumeFlag;
    
    /**
     * 下载状态
     */
    private int status;
    
    /**
     * 安装包版本号
     */
    private int versionCode;
    
    /**
     * 创建时间
     */
    private long createTime;
    
    /**
     * 进度 
     */
    private int progress;
    
    /**
     * 下载文件大小
     */
    private long totalBytes;
    
    /**
     * 下载文件名
     */
    private String fileName;
    
    /**
     * 下载已完成的字节数
     */
    private long downloadedBytes;
    
    /**
     * 下载文件icon url
     */
    private String iconUrl; 

    /** 包名 */
    private String packageName;
    
    /**
     * 下载应用ID
     */
    private String appId; 
    
    /**
     * 文件校验码
     */
    private String md5; 
    
    /**
     * 下载速度
     */
    private long speed;
    
    /**
     * 下载优先级，默认为1
     */
    private int priority;
    
    public DownloadInfo() {
        // The dispatcher sends instances through a Bundle as Serializable, so any added field must
        // be Serializable or transient, and serialVersionUID has to stay consistent with the
        // stored form.
        super();
        // Both byte counts start at -1 rather than 0, so a stored 0 can be a real count. Text
        // fields start empty, while url, savePath and md5 stay null until set. errorCode,
        // resumeFlag, status and versionCode keep the int default of 0.
        this.totalBytes = -1;
        this.fileName = "";
        this.packageName = "";
        this.progress = 0;
        this.downloadedBytes = -1;
        this.iconUrl = "";
        this.appId = "";
        this.createTime = 0;
        // Default priority is 1, matching the field comment; setPriority accepts any int.
        this.priority = 1;
        this.speed = 0;
    }

    /**
     * 获取优先级
     * @return priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * 设置优先级
     * @param priority priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 获取下载地址
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置下载地址
     * @param url url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取保存地址
     * @return savePath
     */
    public String getSavePath() {
        return savePath;
    }

    /**
     * 设置保存地址
     * @param savePath savePath
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * 返回错误码
     * @return errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 设置错误码
     * @param errorCode errorCode
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 返回续传标识
     * @return resumeFlag
     */
    public int getResumeFlag() {
        return resumeFlag;
    }

    /**
     * 设置续传标识
     * @param resumeFlag resumeFlag
     */
    public void setResumeFlag(int resumeFlag) {
        this.resumeFlag = resumeFlag;
    }

    /**
     * 获取下载状态
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * 设置下载状态
     * @param status status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 获取版本号
     * @return versionCode
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 设置版本号
     * @param versionCode versionCode
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * @return the createTime
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * @param createTime the createTime to set
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    
    /**
     * @return the progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress(int progress) {
        // No range check; the value is stored exactly as given.
        this.progress = progress;
    }
    
    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the totalBytes
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * @param totalBytes the totalBytes to set
     */
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * @return the downloadedBytes
     */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * @param downloadedBytes the downloadedBytes to set
     */
    public void setDownloadedBytes(long downloadedBytes) {
        // Not checked against totalBytes, so a count above the total, or -1, is stored as given.
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * @return iconUrl
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @param iconUrl iconUrl
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    
    /**
     * @return packageName
     */
    public String getPackageName() {
        return packageName;
    }
    
    /**
     * @param packageName packageName
     */
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    /**
     * @return appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId appId
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
    
     /**
     * @return the md5
     */
    public String getMd5() {
        return md5;
    }

    /**
     * @param md5 the md5 to set
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * 获取下载速度
     * @return the speed
     */
    public long getSpeed() {
        return speed;
    }

    /**
     * 设置下载速度
     * @param speed the speed to set
     */
    public void setSpeed(long speed) {
        // Stored as given; no unit is fixed in this class.
        this.speed = speed;
    }

}
