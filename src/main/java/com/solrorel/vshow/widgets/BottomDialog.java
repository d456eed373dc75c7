/*
 * Shows a list of strings on a wheel in a title-free dialog pinned to the bottom of the screen at
 * full width, and reports the chosen string through IOnDialogClickListener. The list, start
 * position, start text and title arrive through the full constructor and are applied in onCreate.
 * Scrolling the wheel overwrites the held text, the save button hands the latest text to the
 * listener set with setOnDialogClickListener, and cancel or a touch outside dismisses the dialog.
 */
package com.solrorel.vshow.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrorel.vshow.R;

import java.util.List;

/**
 * 自定义底部 滚轮拾取框
 */
public class BottomDialog extends Dialog {
    private WheelView mWheelView;
    private TextView mCancel,mSave,mTtile;
    private Context mContext;
    private List<String> dataList;
    private String mSelectedContemt ,mSelectedTitle;
    private int mSelectedPosition;
private IOnDialogClickListener mIOnDialogClickListener;
    public void setOnDialogClickListener(IOnDialogClickListener iOnDialogClickListener){
        this.mIOnDialogClickListener=iOnDialogClickListener;
    }
    public BottomDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public BottomDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    public BottomDialog(Context context, int themeResId, List<String> datas,String selectedContemt,int selectedPosition,String title) {
        super(context, themeResId);
        this.mContext = context;
        this.dataList=datas;
        this.mSelectedPosition=selectedPosition;
        // A position of -1 means no preset choice, so the first item becomes the text and the list
        // must then hold at least one item; any other position keeps the passed text unchanged,
        // whether or not it matches the item at that position.
        this.mSelectedContemt=selectedPosition==-1?datas.get(0):selectedContemt;
        this.mSelectedTitle=title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which installs the layout that
        // the findViewById calls below search.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custmview_wheel_view);
        setCanceledOnTouchOutside(true);
        mCancel=findViewById(R.id.bottom_dialog_cancel);
        mSave=findViewById(R.id.bottom_dialog_save);
        mTtile=findViewById(R.id.bottom_dialog_title);
        mWheelView= findViewById(R.id.wheel_view_wv);
        mWheelView.setOffset(2);
        //设置选项
        mWheelView.setItems(dataList);
        //默认选择指定选项
        mWheelView.setSeletion(mSelectedPosition);
        mTtile.setText(mSelectedTitle);
        //选择回调
        mWheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Only the text of the latest selection is kept; the index is not stored, so
                // mSelectedPosition still holds the starting position.
                mSelectedContemt=item;
            }
        });
        mCancel.setOnClickListener(v->dismiss());
        mSave.setOnClickListener(v->{
            if (mIOnDialogClickListener!=null)
            {
                if (mSelectedContemt!=null)
                    mIOnDialogClickListener.onSaveListener(mSelectedContemt);
            }
        });
        Window window = getWindow();

        // The gravity and width changes take effect only once they are written back with
        // setAttributes below.
        WindowManager.LayoutParams lp = window.getAttributes();
        //底部显示
        lp.gravity = Gravity.BOTTOM;

        //宽度持平
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);
    }
    //保存点击监听
    public interface IOnDialogClickListener{
        void  onSaveListener(String selectedContemt);
    }
}
