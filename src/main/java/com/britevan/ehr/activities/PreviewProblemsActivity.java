/*
 * Shows the problem list (ICD codes) for examination type "3" and lets the user add problems
 * through a search screen, toggle, delete and save them. onCreate asks InTakeFormPresenter for the
 * list, and onCurrentProblemResponse replaces icdCodeArrayList and redraws through
 * refreshICDCodeList. The search screen returns a full replacement list, and taps on a row or its
 * check box flip an entry's selected flag. Save-and-exit adds selected entries that have no id,
 * deletes entries that have an id but are unselected, and closes the screen only when there is
 * nothing to send.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.adapters.ProblemListAdapter;
import com.britevan.ehr.models.ICDCode;
import com.britevan.ehr.presenters.InTakeFormPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.InTakeFormView;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewProblemsActivity extends BaseActivity implements InTakeFormView  {

    private   ListView mICDCodeLv;
    private ProblemListAdapter adapter;
    private Button saveButton;
    private TextView textNoDataFound;
    InTakeFormPresenter inTakeFormPresenter;
    /**
     * Replaced as a whole by the fetch response and by the search result; the adapter is given
     * each new list through update in refreshICDCodeList.
     */
    ArrayList<ICDCode> icdCodeArrayList = new ArrayList<ICDCode>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_problems);
        inTakeFormPresenter = new InTakeFormPresenter(this);
        initControls();
        fetchProblemList();
        setProblemListAdapter();
    }

    private void fetchProblemList() {
        inTakeFormPresenter.fetchProblem(fetchProblemParams());
    }

    @Override
    public void onCurrentProblemResponse(ArrayList<ICDCode> icdCodeList) {
        hideLoading();
        this.icdCodeArrayList = icdCodeList;
        refreshICDCodeList();
    }

    private HashMap<String, String> fetchProblemParams() {
        HashMap<String, String> headerMap = new HashMap<>();
        // Type "3" is sent with every fetch, delete and save request from this screen.
        headerMap.put("examin_type","3");

        return headerMap;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initControls() {
        textNoDataFound = findViewById(R.id.text_no_data_found);
        mICDCodeLv = findViewById(R.id.listIMOCodes);
        saveButton = findViewById(R.id.saveButton);

        FloatingActionButton fab = findViewById(R.id.fab_add);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PreviewProblemsActivity.this,IntakeProblemSearchActivity.class);
                // The current list goes to the search screen, whose result under request code 1
                // replaces it in onActivityResult.
                i.putParcelableArrayListExtra("icdList", PreviewProblemsActivity.this.icdCodeArrayList);
                i.putExtra("intakeCurrentProblem",false);
                startActivityForResult(i, 1);
            }
        });
    }

    private void setProblemListAdapter() {

        adapter = new ProblemListAdapter(this, true,
                icdCodeArrayList, icdCodeArrayList,
                new ProblemListAdapter.ClickListener() {
                    @Override
                    public void onProblemItemTapped(int i, boolean isLongTap) {
                        processCheckBoxTap(i);
                    }

                    @Override
                    public void onCheckButtonTapped(int i, boolean isLongTap) {
                        processCheckBoxTap(i);
                    }

                    @Override
                    public void onFavouriteButtonTapped(int i) {
                        processFavouriteButtonTap(i);
                    }

                    @Override
                    public void onDeleteButtonTapped(int i) {
                        // Entries whose status is true are removed from the local list only, with
                        // no server call; other entries are deleted on the server by their id.
                        if (icdCodeArrayList.get(i).getStatus())
                        {
                            icdCodeArrayList.remove(i);
                            showToast("Success");
                            refreshICDCodeList();

                            return;
                        }


                        inTakeFormPresenter.deleteProblem(deleteProblemParams(i));

                    }
                });
        mICDCodeLv.setAdapter(adapter);
    }

    @Override
    public void showSuccess(String message, String action) {
        // Shows the message for any action, whether save or delete.
        showToast(message);
    }

    private HashMap<String, String> deleteProblemParams(int i) {

        HashMap<String, String> problemParams = new HashMap<>();
        problemParams.put("examin_type","3");
        problemParams.put("icd_id",icdCodeArrayList.get(i).getId());

        return problemParams;
    }

    private void processCheckBoxTap(int i) {
        ICDCode icdCode = icdCodeArrayList.get(i);
        // The selected flag decides what onSaveAndExitProblemsPreview adds or deletes.
        icdCode.setIsSelected(!icdCode.getIsSelected());
        refreshICDCodeList();
    }

    private void processFavouriteButtonTap(int i) {
        ICDCode record = icdCodeArrayList.get(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                // The returned list replaces the current one entirely rather than being merged
                // into it.
                icdCodeArrayList =data.getParcelableArrayListExtra("current_problem");
                refreshICDCodeList();

            }
        }
    }

    /**
     * Sends the ids of every entry in the list, selected or not, in a single save request.
     */
    public void onSaveButtonTapped(View view) {
        ArrayList<String> icdList = new ArrayList<String>();
        for (ICDCode record : icdCodeArrayList) {
            icdList.add(record.getId());
        }
        inTakeFormPresenter.saveProblem(getProblemParams(icdList));
    }

    private HashMap<String, String> getProblemParams(ArrayList<String> icdList) {
        HashMap<String, String> problemParams = new HashMap<>();
        // ArrayList.toString gives a bracketed list, so ids "12" and "40" are sent as "[12, 40]".
        problemParams.put("id",icdList.toString());
        problemParams.put("examin_type","3");

        return problemParams;
    }

    private void refreshICDCodeList() {

        // The save button shows only while at least one entry has status true; an empty list keeps
        // it hidden.
        saveButton.setVisibility(View.GONE);

        for(int i=0;i<icdCodeArrayList.size();i++){
            if(icdCodeArrayList.get(i).getStatus()){
                saveButton.setVisibility(View.VISIBLE);
            }
        }

        // With no entries the list is hidden and a text message is shown in its place.
        if(icdCodeArrayList.size() > 0){
            adapter.update(icdCodeArrayList);
            adapter.notifyDataSetChanged();
            mICDCodeLv.setVisibility(View.VISIBLE);
            textNoDataFound.setVisibility(View.INVISIBLE);
        }else {
            mICDCodeLv.setVisibility(View.INVISIBLE);
            textNoDataFound.setText("No Problems Added");
            textNoDataFound.setVisibility(View.VISIBLE);
        }

    }

    public void onCancelProblemsPreview(View view) {

        finish();

    }

    public void onSaveAndExitProblemsPreview(View view) {

        // An empty id means the problem is not stored on the server yet, so only selected entries
        // of that kind are added.
        ArrayList<ICDCode> icdList = (ArrayList<ICDCode>) Utils.filter(icdCodeArrayList, new Utils.Predicate<ICDCode>() {
            @Override
            public boolean apply(ICDCode icdCode) {
                return TextUtils.isEmpty(icdCode.getId()) && icdCode.getIsSelected();
            }
        });

        if (icdList.size() > 0) {

            updateNewlyAdded(icdList);
        }

        // Stored entries the user has deselected are deleted.
        ArrayList<ICDCode> icdArray = (ArrayList<ICDCode>) Utils.filter(icdCodeArrayList, new Utils.Predicate<ICDCode>() {
            @Override
            public boolean apply(ICDCode icdCode) {
                return !TextUtils.isEmpty(icdCode.getId()) && !icdCode.getIsSelected();
            }
        });

        if (icdArray.size() > 0) {

            updateDeleted(icdArray);
        }

        // When any request was sent, the screen stays open.
        if( (icdList.size() <= 0) && (icdArray.size() <= 0) ){

            finish();
        }
    }
    private HashMap<String, String> addICDParams(ArrayList<ICDCode> icdList) {

        HashMap<String, String> addICDParams = new HashMap<String, String>();
        addICDParams.put("session_id", Session.getSessionId());

        return addICDParams;
    }

    private void updateDeleted(ArrayList<ICDCode> icdArray) {
        for (ICDCode code : icdArray) {
            // indexOf finds the entry's position in the main list so deleteProblemParams can read
            // its id; one delete request is sent per entry.
            inTakeFormPresenter.deleteProblem(deleteProblemParams(icdCodeArrayList.indexOf(code)));
        }
    }

    private void updateNewlyAdded(ArrayList<ICDCode> icdListToAdd) {
        ArrayList<String> codes = new ArrayList<String>();
        for (ICDCode code : icdListToAdd) {
            // New entries have no id yet, so their codes are sent instead.
            codes.add(code.getCode());
        }
        HashMap<String, String> params = getProblemParams(codes);
        // Adds the session id to the id list and examination type in a single parameter map.
        params.putAll(addICDParams(icdListToAdd));
        inTakeFormPresenter.saveProblem(params);
    }
}
