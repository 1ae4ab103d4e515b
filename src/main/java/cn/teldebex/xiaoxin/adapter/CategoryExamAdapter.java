/*
 * List adapter that flattens a list of CategoryExamDTO groups into one list of section headers and
 * exam rows. Each group takes getItemCount() positions, and the first of these is its header.
 * getItem and getItemViewType both walk the groups, subtracting group sizes until the position
 * falls inside one. Header rows show a String and are disabled, while exam rows show the exam
 * name, the deadline and either the student's completion text or a statistics button whose clicks
 * go to the hosting context.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.CategoryExamDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamDTO;

import com.cysano.foxutils.data.DateUtils;

import java.util.ArrayList;

/**
 * 作业统计Adapter
 * 
 */
public class CategoryExamAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<CategoryExamDTO> mListData;
    private boolean isStudent;
    private String datelineStr;
    private String completeStr;
    private String statisticsFormatStr;
    private AppContext mAppContext;

    /**
     * The context must implement View.OnClickListener, because non-student rows hand it to the
     * statistics button through a cast; whether the user is a student is read once here.
     */
    public CategoryExamAdapter(Context context, ArrayList<CategoryExamDTO> pData) {
        mContext = context;
        mListData = pData;
        statisticsFormatStr = mContext.getString(R.string.btn_statistic_format);
        mAppContext = (AppContext) mContext.getApplicationContext();
        isStudent = mAppContext.getHost().isStudent();

        mInflater = LayoutInflater.from(context);
        datelineStr = mContext.getResources().getString(R.string.tv_item_dateline);
        completeStr = mContext.getResources().getString(R.string.tv_item_complete);
    }

    @Override
    public int getCount() {
        // Sum of every group's item count; groups of 3 and 2 give 5. A null list counts as 0.
        int count = 0;
        if (mListData != null) {
            for (CategoryExamDTO category : mListData) {
                count += category.getItemCount();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        if (mListData != null && position >= 0 && position <= getCount()) {
            // Tracks the first position of each group: with sizes 3 and 2, position 4 gives 4 - 0
            // = 4, which is not below 3, then 4 - 3 = 1, so item 1 of the second group is
            // returned. If no group holds the position, the result is null.
            int categroyFirstIndex = 0;

            for (CategoryExamDTO category : mListData) {
                int size = category.getItemCount();
                int categoryIndex = position - categroyFirstIndex;
                if (categoryIndex < size) {
                    return category.getItem(categoryIndex);
                }

                categroyFirstIndex += size;
            }

            return o;
        } else {
            return o;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (mListData != null && position >= 0 && position <= getCount()) {
            int categroyFirstIndex = 0;

            // A position is a header when it equals some group's first position; with sizes 3 and
            // 2 that is positions 0 and 3, while 1, 2 and 4 are exam rows.
            for (int i = 0; i < mListData.size(); i++) {
                int size = mListData.get(i).getItemCount();
                int categoryIndex = position - categroyFirstIndex;
                if (categoryIndex == 0) {
                    return TYPE_CATEGORY_ITEM;
                }

                categroyFirstIndex += size;
            }

            return TYPE_ITEM;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both type constants, 0 and 1, because ListView keeps recycled views
        // separately per type.
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked; because areAllItemsEnabled returns false, the
        // list asks this method for each position.
        return getItemViewType(position) != TYPE_CATEGORY_ITEM;
    }

    private static final int TYPE_CATEGORY_ITEM = 0;
    private static final int TYPE_ITEM = 1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled views are kept per type, so a convertView here was inflated from the layout
        // that matches this type.
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_CATEGORY_ITEM: {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_category_exam_header, null);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.header);
                // For a header position, getItem returns item 0 of its group, which must be a
                // String.
                String itemValue = (String) getItem(position);
                textView.setText(itemValue);
                break;
            }
            case TYPE_ITEM: {
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.category_exam_layout, null);
                    viewHolder = new ViewHolder();
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    viewHolder.tv_dateline = (TextView) convertView.findViewById(R.id.tv_dateline);
                    viewHolder.tv_complete = (TextView) convertView.findViewById(R.id.tv_complete);
                    viewHolder.btnStatistics = (Button) convertView.findViewById(R.id.btn_statistics);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                ExamDTO exam = (ExamDTO) getItem(position);
                viewHolder.content.setText(exam.getExamName());
                // The dateline is treated as seconds and multiplied by 1000L to get milliseconds,
                // so 60 becomes 60000; the long literal keeps the product out of int range.
                String dateline = DateUtils.getDateToStr(exam.getDateline() * 1000L);
                viewHolder.tv_dateline.setText(String.format(datelineStr, dateline));
                String complete = exam.getComplete() + "";
                String stdCount = exam.getStdCount() + "";
                // Students see their completion count; other users see the button filled with the
                // completed and student counts.
                if (isStudent) {
                    viewHolder.tv_complete.setVisibility(View.VISIBLE);
                    viewHolder.btnStatistics.setVisibility(View.GONE);
                    viewHolder.tv_complete.setText(String.format(completeStr, complete));
                } else {
                    viewHolder.btnStatistics.setVisibility(View.VISIBLE);
                    viewHolder.tv_complete.setVisibility(View.GONE);
                    // The tag carries the list position to the context's click handler, which is
                    // shared by all rows.
                    viewHolder.btnStatistics.setTag(position);
                    viewHolder.btnStatistics.setText(String.format(statisticsFormatStr, complete, stdCount));
                    viewHolder.btnStatistics.setOnClickListener((View.OnClickListener) mContext);
                }
                break;
            }
        }

        return convertView;
    }

    /**
     * Caches the views of an exam row; header rows do not use it.
     */
    static class ViewHolder {
        private ImageView contentIcon;
        private TextView content;
        private TextView tv_dateline;
        public Button btnStatistics;
        private TextView tv_complete;
    }

}
