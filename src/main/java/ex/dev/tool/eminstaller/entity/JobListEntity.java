/*
 * Gson model for a JSON object whose "JobList" key holds an array of JobEntity; the @Expose mark
 * matters only to a Gson built to skip unmarked fields.
 */
package ex.dev.tool.eminstaller.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JobListEntity
{
    @SerializedName("JobList")
    @Expose
    private ArrayList<JobEntity> JobList;

    public ArrayList<JobEntity> getJobList()
    {
        return JobList;
    }

    public void setJobList(ArrayList<JobEntity> jobList)
    {
        JobList = jobList;
    }
}
