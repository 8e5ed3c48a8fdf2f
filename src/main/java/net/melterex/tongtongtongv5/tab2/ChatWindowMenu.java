/*
 * Shows a full-screen AlertDialog of actions for one IM message. Buttons are shown or hidden from
 * the first element's custom JSON "type" and from the message's custom string fields "trans_text",
 * "translator_id" and "translator". Any button maps its id to an ActionType, reports it with the
 * message to the optional listener, and dismisses the dialog. Touching the background also
 * dismisses it.
 */
package net.melterex.tongtongtongv5.tab2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMMessage;

import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatWindowMenu extends AlertDialog {

    public enum ActionType{
        Copy, CopyTr, Remove, Trans, Translator, TransEr
    }
    public interface ChatWindowMenuListner{
        void onAction(ActionType type, TIMMessage msg);
    }

    /**
     * Set only by the two-argument constructor. onCreate reads it without a null check, so the
     * protected constructor leaves a dialog that fails on show.
     */
    TIMMessage mMessage;
    Context mContext;
    protected ChatWindowMenu(Context context) {
        super(context);
    }
    public ChatWindowMenu(Context context, TIMMessage msg) {
        super(context);
        mMessage = msg;
        mContext = context;
    }
    ChatWindowMenuListner mListner;

    public void setChatWindowMenuListner(ChatWindowMenuListner l){
        mListner = l;
    }

    View btnCopy, btnCopyTr, btnRemove, btnTrans, btnTranslator, btnTransEr;
    NetImageView image;
    TextView transName;
    View icSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatwindow_menu);
        setCanceledOnTouchOutside(true);
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy is the fallback when a clicked view's id matches no case.
                ActionType type = ActionType.Copy;
                switch(v.getId()){
                    case R.id.btn_delete:type = ActionType.Remove;break;
                    case R.id.btn_copy:type = ActionType.Copy;break;
                    case R.id.btn_copy_tr:type = ActionType.CopyTr;break;
                    case R.id.btn_trans:type = ActionType.Trans;break;
                    case R.id.btn_translator:type = ActionType.Translator;break;
                    case R.id.btn_trans_er:type = ActionType.TransEr;break;
                    default:break;
                }
                // The listener is optional, and the dialog dismisses either way.
                if(mListner!=null) mListner.onAction(type, mMessage);
                dismiss();
            }
        };
        btnCopy = findViewById(R.id.btn_copy);
        btnCopyTr = findViewById(R.id.btn_copy_tr);
        btnRemove = findViewById(R.id.btn_delete);
        btnTrans = findViewById(R.id.btn_trans);
        btnTranslator = findViewById(R.id.btn_translator);
        btnTransEr = findViewById(R.id.btn_trans_er);
        icSex = findViewById(R.id.ic_sex);
        image = (NetImageView)findViewById(R.id.image);
        transName = (TextView)findViewById(R.id.tv_trans);

        btnRemove.setOnClickListener(onclick);
        btnCopy.setOnClickListener(onclick);
        btnCopyTr.setOnClickListener(onclick);
        btnTrans.setOnClickListener(onclick);
        btnTranslator.setOnClickListener(onclick);
        btnTransEr.setOnClickListener(onclick);

        RelativeLayout parent = (RelativeLayout)findViewById(R.id.parent_view);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)parent.getLayoutParams();
        // The root is sized to the full device size so a background touch anywhere reaches
        // parent_view.
        param.width = Device.width(mContext);
        param.height = Device.height(mContext);
        parent.setLayoutParams(param);
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismiss();
                }
                // Returning false leaves the event unconsumed, while ACTION_DOWN still dismisses
                // the dialog.
                return false;
            }
        });
        boolean isCall = false;
        // Only element 0 is inspected, and only a Custom element's JSON "type" is read. "text"
        // shows Copy, and shows CopyTr only if the custom string's "trans_text" is non-empty. Any
        // other type hides both, and "call" marks isCall. Non-custom elements keep the layout's
        // default visibility.
        TIMElem elem = mMessage.getElement(0);
        if(elem.getType() == TIMElemType.Custom) {
            TIMCustomElem el = (TIMCustomElem)elem;
            try {
                JSONObject row = new JSONObject(new String(el.getData()));
                isCall = row.getString("type").equals("call");
                if(row.getString("type").equals("text")){
                    btnCopy.setVisibility(View.VISIBLE);
                    if(!mMessage.getCustomStr().equals("")){
                        JSONObject crow = new JSONObject(mMessage.getCustomStr());
                        btnCopyTr.setVisibility(crow.getString("trans_text").equals("")?View.GONE:View.VISIBLE);
                    }else{
                        btnCopyTr.setVisibility(View.GONE);
                    }
                }else{
                    btnCopy.setVisibility(View.GONE);
                    btnCopyTr.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty custom string hides the translator buttons. Otherwise the translator's image,
        // name and sex icon are filled when "translator_id" is non-empty. A JSON error also hides
        // Trans.
        String str = mMessage.getCustomStr();
        if(str.equals("")){
            btnTranslator.setVisibility(View.GONE);
            btnTransEr.setVisibility(View.GONE);
        }else {
            try {
                JSONObject row = new JSONObject(str);
                if(!row.getString("translator_id").equals("")) {
                    JSONObject tr = row.getJSONObject("translator");
                    image.setImage(Api.GET_IMG_ROOT(tr.getString("img")));
                    transName.setText(tr.getString("name"));
                    icSex.setBackgroundResource(tr.getString("sex").equals("M") ? R.drawable.ic_sex_m : R.drawable.ic_sex_f);
                }else{
                    btnTranslator.setVisibility(View.GONE);
                    btnTransEr.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                btnTrans.setVisibility(View.GONE);
                btnTranslator.setVisibility(View.GONE);
                btnTransEr.setVisibility(View.GONE);
            }
        }
        // Call messages can never be copied or translated, whatever the earlier steps chose.
        if(isCall) {
            btnCopy.setVisibility(View.GONE);
            btnCopyTr.setVisibility(View.GONE);
            btnTrans.setVisibility(View.GONE);
        }

        // 삭제 기능해제
        btnRemove.setVisibility(View.GONE);
        // Together with the line above, this overrides every earlier choice: Remove, Translator
        // and TransEr are never visible, leaving at most Copy, CopyTr and Trans.
        btnTranslator.setVisibility(View.GONE);
        btnTransEr.setVisibility(View.GONE);
    }
}
