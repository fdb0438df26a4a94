/*
 * Binds ICDCode objects to row_problem rows and reports each row's taps to a ClickListener by
 * position. The adapter keeps a reference to the caller's list, not a copy. After update,
 * getCount, getItem and getView all read the new list, and the positions given to the listener
 * index that list. A recycled row view comes back with its old state, so getView sets every shown
 * property and click handler again on each call.
 */
package com.britevan.ehr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.britevan.ehr.R;
import com.britevan.ehr.models.ICDCode;

import java.util.ArrayList;

/**
 * The rows of the problem list: a check box for the code's selection, the code with its
 * description, and a delete button shown when showDelete is true. The second list is the one the
 * shown codes were taken from; the screen passes the same list for both.
 */
public class ProblemListAdapter extends BaseAdapter {

    /**
     * Every callback gets the row position that getView was called with. This adapter reports row
     * and check-box taps with isLongTap set to false.
     */
    public interface ClickListener {
        void onProblemItemTapped(int i, boolean isLongTap);

        void onCheckButtonTapped(int i, boolean isLongTap);

        void onFavouriteButtonTapped(int i);

        void onDeleteButtonTapped(int i);
    }

    private final Context context;
    private final boolean showDelete;
    private ArrayList<ICDCode> icdCodes;
    private final ClickListener listener;

    public ProblemListAdapter(Context context, boolean showDelete, ArrayList<ICDCode> icdCodes,
                              ArrayList<ICDCode> allCodes, ClickListener listener) {
        this.context = context;
        this.showDelete = showDelete;
        this.icdCodes = icdCodes;
        this.listener = listener;
    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so the shown rows change only
     * once that is called.
     */
    public void update(ArrayList<ICDCode> icdCodes) {
        this.icdCodes = icdCodes;
    }

    @Override
    public int getCount() {
        return icdCodes.size();
    }

    @Override
    public ICDCode getItem(int i) {
        return icdCodes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so an id names a different code after update or after a removal.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A reused row keeps the previous row's check state and listeners, so each step below runs
        // on every bind, not only on inflation.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_problem, parent, false);
        }
        ICDCode icdCode = icdCodes.get(i);
        CheckBox checkBox = view.findViewById(R.id.check_problem);
        // Set from the model each time, because a reused check box still shows the last row's
        // tick.
        checkBox.setChecked(icdCode.getIsSelected());
        // The check box flips its own tick but leaves the model's isSelected as it is. The next
        // bind resets the tick from the model, so the listener has to update isSelected.
        checkBox.setOnClickListener(v -> listener.onCheckButtonTapped(i, false));
        ((TextView) view.findViewById(R.id.text_code)).setText(icdCode.getCode());
        ((TextView) view.findViewById(R.id.text_description)).setText(icdCode.getDescription());
        view.findViewById(R.id.layout_problem).setOnClickListener(v -> listener.onProblemItemTapped(i, false));
        View delete = view.findViewById(R.id.btn_delete);
        // GONE rather than INVISIBLE, so the hidden button takes no room in the row.
        delete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> listener.onDeleteButtonTapped(i));
        return view;
    }
}
