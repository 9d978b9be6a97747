/*
 * Holds the fields of a server reply about versions, license and trial state, with accessors that
 * split downloadURL into a leading byte size and the URL after the first comma.
 */
package tw.torrevex.windows;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Response from the server API
 */
public class ServerResponse {
    /**
     * 版本號
     */
    String version;

    /**
     * 最新可下載的版本
     */
    String latestVersionToDownload;


    /**
     * 下載網址，前面有以逗號分隔的檔案大小 byte
     */
    String downloadURL;

    /*
     * 下載 script 檔
     */
    String groovyScriptToDownload;
    /**
     * 是否購買授權
     */
    boolean validLicensed;
    /**
     * 起始日
     */
    Date startDate;
    /**
     * 是否試用期滿
     */
    boolean trialPeriodExpired;
    /**
     * 伺服器通知訊息
     */
    String message;

    @Override
    public String toString() {
        // startDate is printed in ISO-8601 form with a zone offset, or as null when absent.
        return "ServerResponse{" +
                "version='" + version + '\'' +
                ", latestVersionToDownload='" + latestVersionToDownload + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                ", groovyScriptToDownload='" + groovyScriptToDownload + '\'' +
                ", validLicensed=" + validLicensed +
                ", startDate=" + (startDate == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").format(startDate)) +
                ", trialPeriodExpired=" + trialPeriodExpired +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * 下載檔案大小
     */
    int getDownloadFileSize() {
        // For "1024,x" this parses "1024". A leading part that is not a number or exceeds
        // Integer.MAX_VALUE gives 0, as does a null or empty field.
        if (downloadURL != null && downloadURL.length() > 0) {
            try {
                return Integer.parseInt(downloadURL.split(",")[0]);
            } catch (Exception ex) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 下載網址
     */
    String getDownloadURL() {
        if (downloadURL != null && downloadURL.length() > 0) {
            try {
                // With no comma, indexOf returns -1, so substring(0) gives the whole string; for
                // "1024,x" the result is "x".
                return downloadURL.substring(downloadURL.indexOf(',') + 1);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }
}
