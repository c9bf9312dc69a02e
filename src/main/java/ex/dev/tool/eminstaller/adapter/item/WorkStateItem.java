package ex.dev.tool.eminstaller.adapter.item;

/**
 * One row of the staging screen: the step's title, its summary and its result state.
 */
public class WorkStateItem
{
    private String mTitle;
    private String mSummary;
    private String mState;

    /**
     * Values are kept as given; summary and state are null when the broadcast lacks those extras.
     */
    public WorkStateItem(String title, String summary, String state)
    {
        mTitle = title;
        mSummary = summary;
        mState = state;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSummary()
    {
        return mSummary;
    }

    public String getState()
    {
        return mState;
    }
}
