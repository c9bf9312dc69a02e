/*
 * Holds one job as Gson reads it. Only JobType says which job it is, and the other fields matter
 * only for the types that read them. Gson leaves every absent key null, so each getter may return
 * null. The getters return the stored lists themselves, not copies. Strings that hold numbers,
 * such as DelayTime, stay text; turning them into numbers is left to the caller.
 */
package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model for one job of a "JobList"; the Extra* lists hold "key=value" strings (arrays as "key=a|b").
 */
public class JobEntity
{
    /**
     * The job's kind as written, e.g. "FILE_DELETE" or "APP_INSTALL" in the tests; the value is
     * not checked here.
     */
    @SerializedName("JobType")
    @Expose
    private String JobType;

    /**
     * Either an http(s) URL or a local path in the tests, e.g. the APK path handed to
     * APPLY_SETTING.
     */
    @SerializedName("DownloadUrl")
    @Expose
    private String DownloadUrl;

    /**
     * Directory of the file; the tests end it with "/" so that FileName can be appended directly,
     * giving ".../dir/" + "victim.txt".
     */
    @SerializedName("FilePath")
    @Expose
    private String FilePath;

    @SerializedName("FileName")
    @Expose
    private String FileName;

    @SerializedName("PackageName")
    @Expose
    private String PackageName;

    @SerializedName("ClassName")
    @Expose
    private String ClassName;

    @SerializedName("ActionName")
    @Expose
    private String ActionName;

    @SerializedName("ActionType")
    @Expose
    private String ActionType;

    @SerializedName("Category")
    @Expose
    private ArrayList<String> Category;

    @SerializedName("Flags")
    @Expose
    private ArrayList<String> Flags;

    /**
     * Kept as text, e.g. "1"; parsing and units are up to the job that reads it.
     */
    @SerializedName("DelayTime")
    @Expose
    private String DelayTime;

    /**
     * Also used in the tests as plain values, such as the package names of APP_REMOVE or
     * "Enable"/"Disable" options, and as an empty list.
     */
    @SerializedName("ExtraStr")
    @Expose
    private ArrayList<String> ExtraStr;

    @SerializedName("ExtraInt")
    @Expose
    private ArrayList<String> ExtraInt;

    @SerializedName("ExtraBoolean")
    @Expose
    private ArrayList<String> ExtraBoolean;

    @SerializedName("ExtraLong")
    @Expose
    private ArrayList<String> ExtraLong;

    @SerializedName("ExtraFloat")
    @Expose
    private ArrayList<String> ExtraFloat;

    /**
     * Array extras keep all of their items in one string, split on "|".
     */
    @SerializedName("ExtraStrArr")
    @Expose
    private ArrayList<String> ExtraStrArr;

    @SerializedName("ExtraIntArr")
    @Expose
    private ArrayList<String> ExtraIntArr;

    @SerializedName("ExtraBooleanArr")
    @Expose
    private ArrayList<String> ExtraBooleanArr;

    @SerializedName("ExtraLongArr")
    @Expose
    private ArrayList<String> ExtraLongArr;

    @SerializedName("ExtraFloatArr")
    @Expose
    private ArrayList<String> ExtraFloatArr;

    public String getJobType()
    {
        return JobType;
    }

    public String getDownloadUrl()
    {
        return DownloadUrl;
    }

    public String getFilePath()
    {
        return FilePath;
    }

    public String getFileName()
    {
        return FileName;
    }

    public String getPackageName()
    {
        return PackageName;
    }

    public String getClassName()
    {
        return ClassName;
    }

    public String getActionName()
    {
        return ActionName;
    }

    public String getActionType()
    {
        return ActionType;
    }

    public ArrayList<String> getCategory()
    {
        return Category;
    }

    public ArrayList<String> getFlags()
    {
        return Flags;
    }

    public String getDelayTime()
    {
        return DelayTime;
    }

    public ArrayList<String> getExtraStr()
    {
        return ExtraStr;
    }

    public ArrayList<String> getExtraInt()
    {
        return ExtraInt;
    }

    public ArrayList<String> getExtraBoolean()
    {
        return ExtraBoolean;
    }

    public ArrayList<String> getExtraLong()
    {
        return ExtraLong;
    }

    public ArrayList<String> getExtraFloat()
    {
        return ExtraFloat;
    }

    public ArrayList<String> getExtraStrArr()
    {
        return ExtraStrArr;
    }

    public ArrayList<String> getExtraIntArr()
    {
        return ExtraIntArr;
    }

    public ArrayList<String> getExtraBooleanArr()
    {
        return ExtraBooleanArr;
    }

    public ArrayList<String> getExtraLongArr()
    {
        return ExtraLongArr;
    }

    public ArrayList<String> getExtraFloatArr()
    {
        return ExtraFloatArr;
    }
}
