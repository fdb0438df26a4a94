/*
 * The search button asks the presenter for matching codes, and onSearchResult lists them with
 * check boxes. Before each new list replaces the last, and again on Done, addPicks moves the
 * ticked rows into problems, so ticks survive across searches. problems is the received list
 * itself, extended in place.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.britevan.ehr.R;
import com.britevan.ehr.models.ICDCode;
import com.britevan.ehr.presenters.InTakeFormPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.InTakeFormView;

import java.util.ArrayList;

/**
 * Searches the ICD codes by text. Done returns the received "icdList" plus the codes ticked in
 * any search that it does not hold yet, as "current_problem"; those picks have status true.
 */
public class IntakeProblemSearchActivity extends BaseActivity implements InTakeFormView {

    private ListView resultList;
    private ArrayList<ICDCode> results = new ArrayList<>();
    private ArrayList<ICDCode> problems;
    private InTakeFormPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intake_problem_search);
        problems = getIntent().getParcelableArrayListExtra("icdList");
        presenter = new InTakeFormPresenter(this);
        resultList = findViewById(R.id.list_results);
        EditText search = findViewById(R.id.edit_search);
        // The query is passed as typed, without trimming.
        findViewById(R.id.btn_search).setOnClickListener(view -> presenter.searchProblem(search.getText().toString()));
        findViewById(R.id.btn_done).setOnClickListener(view -> {
            // Collects the ticks of the list still on screen, which no later search has gathered
            // yet.
            addPicks();
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("current_problem", problems));
            finish();
        });
    }

    @Override
    public void onSearchResult(ArrayList<ICDCode> icdCodeList) {
        // Must run before results is replaced, because the checked positions refer to the rows of
        // the old list.
        addPicks();
        results = icdCodeList;
        ArrayList<String> rows = new ArrayList<>();
        for (ICDCode icdCode : results) {
            rows.add(icdCode.getCode() + "  " + icdCode.getDescription());
        }
        resultList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
    }

    /**
     * Position i of the checked array lines up with results.get(i). A code already in problems,
     * matched by id, is skipped, so calling this twice for the same ticks adds nothing twice.
     */
    private void addPicks() {
        SparseBooleanArray checked = resultList.getCheckedItemPositions();
        for (int i = 0; i < results.size(); i++) {
            ICDCode pick = results.get(i);
            if (checked.get(i) && Utils.filter(problems, icdCode -> pick.getId().equals(icdCode.getId())).isEmpty()) {
                // Only newly added picks get status true; codes that came in through icdList keep
                // their own status.
                pick.setStatus(true);
                problems.add(pick);
            }
        }
    }
}
