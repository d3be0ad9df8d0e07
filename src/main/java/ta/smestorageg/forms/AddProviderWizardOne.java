/*
 * First step of adding a storage provider: lists the allowed providers from
 * ProvidersForm.mAllProviders in a spinner, fetches the chosen one's meta fields on a worker
 * thread, then opens AddProviderWizardTwo. The choice and the fetched fields are handed over
 * through the static mSelected and mFields, which step two reads directly, so both must be set
 * before it starts. Results from step two come back through onActivityResult and are passed on to
 * this activity's caller.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.IconsLoader;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaDataEx;

public class AddProviderWizardOne extends BaseActivity {

    /**
     * Set on the UI thread before the worker starts, so the worker and step two both see the
     * chosen provider.
     */
    public static ProviderInfo mSelected;
    /**
     * Filled by the worker thread; while it is null, goToStep2 does nothing.
     */
    public static ProviderMetaDataEx mFields;

    Spinner mProvidersCB;
    Button mNextBtn;
    ProviderInfo[] mNewProviders;
    BaseAdapter mProvidersAdapter;

    @Override
    public void onCreate(Bundle icicle)  {
        super.onCreate(icicle);

        setTitleString(getString(R.string.AddProvider));

        mNextBtn = (Button) findViewById(R.id.nextBtn);
        mProvidersCB = (Spinner)findViewById(R.id.providersCB);

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getProviderData();
            }
        });

        setViewBg(mNextBtn);

        // The list is built once at creation, so later changes to mAllProviders are not shown
        // until the activity is recreated.
        mProvidersAdapter = new BaseListAdapter(this, getItems());
        mProvidersCB.setAdapter(mProvidersAdapter);
    }

    @Override
    public int getLayoutXML() {
        return R.layout.add_prov_wiz_one;
    }

    void getProviderData() {
        // With no provider to offer, the spinner has no selected item.
        if (mProvidersCB.getSelectedItem() == null) {
            showErr(getString(R.string.Noitemstodisplay), null);
            return;
        }
        showWait();
        // Each spinner item is a ListItem whose mObject holds the ProviderInfo stored by getItems.
        mSelected = (ProviderInfo)((ListItem)mProvidersCB.getSelectedItem()).mObject;

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String provider_id = mSelected.getPRID();

                    mFields = ServerCalls.getAddProviderMetaFields(getSettings(), provider_id);

                    // The wait indicator is closed before moving on; goToStep2 itself posts to the
                    // UI thread, so calling it from this worker is allowed.
                    closeWaitT();
                    goToStep2();
                }
                catch (Exception ex) {
                    showErrT(getString(R.string.error_title), ex);
                }
            }
        });

        task.start();
    }

    /**
     * Returns false when the allowed provider at index has the same PRID as any used provider,
     * otherwise true; for example, allowed PRID "5" with used PRIDs "3" and "5" gives false.
     * mAllProviders, mUsed and the index must all be valid.
     */
    boolean isNew(int index) {
        boolean res = true;
        for (int i = 0; i < ProvidersForm.mAllProviders.mUsed.length; ++ i) {
            if (ProvidersForm.mAllProviders.mAllowed[index].getPRID().equals(ProvidersForm.mAllProviders.mUsed[i].getPRID())) {
                res = false;
                break;
            }
        }

        return res;
    }

    /**
     * One item per allowed provider, with the icon looked up by provider name. With no provider
     * list or no allowed array it returns an empty array, which leaves the spinner without a
     * selection so getProviderData shows its error.
     */
    ListItem[] getItems() {
        ListItem []res;
        if (ProvidersForm.mAllProviders != null && ProvidersForm.mAllProviders.mAllowed != null) {
            res = new ListItem[ProvidersForm.mAllProviders.mAllowed.length];
            for (int i = 0; i < ProvidersForm.mAllProviders.mAllowed.length; ++ i) {
                res[i] = new ListItem(ProvidersForm.mAllProviders.mAllowed[i].getName(), IconsLoader.getProviderIcon(
                        ProvidersForm.mAllProviders.mAllowed[i].getName()));
                res[i].mObject = ProvidersForm.mAllProviders.mAllowed[i];
            }
        } else {
            res = new ListItem[0];
        }

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GetPinForm is opened again until it returns RESULT_OK, so the wizard cannot go on
        // without a PIN.
        if (requestCode == PIN_CODE_REQUEST) {
            if (resultCode != RESULT_OK) {
                Intent intent = new Intent(this, GetPinForm.class);
                startActivityForResult(intent, PIN_CODE_REQUEST);
            }
        }
        else if (resultCode != RESULT_CANCELED) {
            mJustStarted.set(true);
            setResult(resultCode);
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the worker thread; posting to mHandler starts step two on the UI thread. Request
     * code 1 is handled by the non-PIN branch of onActivityResult.
     */
    void goToStep2() {
        if (mFields != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(AddProviderWizardOne.this, AddProviderWizardTwo.class);
                    startActivityForResult(intent, 1);
                }
            });
        }
    }
}
