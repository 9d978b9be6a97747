package tw.torrevex.windows;

/**
 * 使用者資料
 */
public class UserInfo {
    private static UserInfo userInfo;

    /**
     * Fixed format version of this record, separate from torrevexVersion.
     */
    public String version = "1.2.0";
    public String torrevexVersion;            // 超注音版本號
    public String userAccount;       // 使用者帳號
    public String name;             // 使用者名稱
    public String machineId;
    public boolean licenseRegisterRequest;  // 是否要求註冊授權
    public String arch;
    public String activationCode;           // 輸入的授權碼
}
