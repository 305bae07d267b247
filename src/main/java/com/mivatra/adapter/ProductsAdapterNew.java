/*
 * Shows products in a RecyclerView and handles each row's taps. Tapping the detail area opens
 * ProductDetailActivity with the product name. Tapping the buy image does one of three things:
 * offers a re-download for a purchased product, records and downloads a free session, or starts an
 * in-app purchase through the shared IabHelper. The tapped row is stored in currentPosition, so
 * the dialogs and asynchronous billing callbacks that finish later act on that product. A
 * successful purchase triggers an inventory query, and its success marks the product purchased,
 * refreshes the list and starts DownloadSessionAsyncTask.
 */
package com.mivatra.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatra.ProductDetailActivity;
import com.mivatra.R;
import com.mivatra.asynctasks.DownloadSessionAsyncTask;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.inapp.util.IabHelper;
import com.mivatra.inapp.util.IabResult;
import com.mivatra.inapp.util.Inventory;
import com.mivatra.inapp.util.Purchase;
import com.mivatra.object.ProductObject;
import com.mivatra.ultilities.NetworkUtility;
import com.mivatra.ultilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapterNew extends RecyclerView.Adapter<ProductsAdapterNew.ProductViewHolder> {
    private Activity activity;

    /**
     * The constructor fills this with its own copy of the caller's list, but the ProductObject
     * elements are shared, so setPurchased calls here change the caller's objects too.
     */
    private List<ProductObject> lsProduct;
    /**
     * Index of the row whose buy image was last tapped. The dialogs and billing listeners read it
     * only when they run, so they use whichever row was tapped most recently.
     */
    private int currentPosition;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor editor;
    /**
     * Billing helper supplied by the caller, used both to launch purchases and to query inventory.
     */
    private IabHelper mHelper;

    public ProductsAdapterNew(Activity activity, List<ProductObject> lsProduct, IabHelper mHelper) {
        this.activity = activity;
        this.lsProduct = new ArrayList<>();
        this.lsProduct.addAll(lsProduct);
        this.mHelper = mHelper;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {
        // A null entry binds nothing, so a reused holder keeps the texts and listeners from its
        // earlier binding.
        final ProductObject productObject = lsProduct.get(position);
        if (productObject != null) {
            holder.productName.setText(productObject.getProductName());
            holder.productPrice.setText(productObject.getProductPrice());
            // The purchased flag sets the row's image and also decides which branch a later tap on
            // that image takes.
            if (productObject.isPurchased())
                holder.imgPurchase.setImageResource(R.drawable.accept);
            else
                holder.imgPurchase.setImageResource(R.drawable.purchase);
            holder.llDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ProductDetailActivity.class);
                    intent.putExtra(ConstantVariable.PRODUCT_NAME, lsProduct.get(position).getProductName());
                    activity.startActivity(intent);
                }
            });
            holder.imgPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved before any dialog or purchase flow starts, because their callbacks
                    // have no other way to know the product.
                    currentPosition = position;
                    if (lsProduct.get(position).isPurchased()) {
                        dialogDownload();
                    } else {
                        if (lsProduct.get(position).isFreeSession()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.downloadfree_dialog).setTitle(R.string.download)
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The SharedPreferences and editor fields are only assigned
                                    // here, on each confirmed free download.
                                    mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    editor = mPrefs.edit();
                                    // Free session names are stored as one ';'-joined string: from
                                    // an empty store, taking "A" saves "A", then "B" saves "A;B".
                                    // A name taken twice is appended twice.
                                    String strFreeSession = mPrefs.getString(ConstantVariable.FREE_SESSION, "");
                                    if (!strFreeSession.equals("")) {
                                        strFreeSession += ";" + lsProduct.get(currentPosition).getProductName();
                                    } else {
                                        strFreeSession = lsProduct.get(currentPosition).getProductName();
                                    }
                                    editor.putString(ConstantVariable.FREE_SESSION, strFreeSession);
                                    editor.apply();
                                    // Three values in the order DownloadSessionAsyncTask reads
                                    // them: the URL with spaces in the name encoded as %20, the
                                    // zip file name to write, and the session name. For a product
                                    // "Deep Calm", the last two are "Deep Calm" + EXTEND_ZIP and
                                    // "Deep Calm".
                                    String[] params = {"http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP,
                                            lsProduct.get(currentPosition).getProductName() + ConstantVariable.EXTEND_ZIP,
                                            lsProduct.get(currentPosition).getProductName()};
                                    // Marked purchased before the download starts, so the rebind
                                    // shows the accept image and the next tap goes to
                                    // dialogDownload.
                                    lsProduct.get(currentPosition).setPurchased(true);
                                    notifyDataSetChanged();
                                    startDownload(params);

                                }
                            });
                            builder.create().show();

                        } else {
                            // Paid products go to billing with request code 10001 and an empty
                            // payload. The outcome arrives in mPurchaseFinishedListener.
                            mHelper.launchPurchaseFlow(activity, lsProduct.get(position).getProductId(), 10001, mPurchaseFinishedListener, "");
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not repeat findViewById.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        private TextView productName;
        private TextView productPrice;
        private ImageView imgPurchase;
        private LinearLayout llDetail;

        ProductViewHolder(View itemView) {
            super(itemView);
            productName = (TextView) itemView.findViewById(R.id.txtNameProduct);
            productPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            imgPurchase = (ImageView) itemView.findViewById(R.id.btnBuy);
            llDetail = (LinearLayout) itemView.findViewById(R.id.ll_detail);
        }
    }

    /**
     * Display a dialog to choose whether to perfom a download or not
     */
    private void dialogDownload() {
        // Confirms a re-download of the product at currentPosition. On Yes, the download starts
        // only when a network connection exists; otherwise a toast is shown and nothing else
        // happens.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.download_dialog).setTitle(R.string.download)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] params = {"http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP,
                        lsProduct.get(currentPosition).getProductName() + ConstantVariable.EXTEND_ZIP,
                        lsProduct.get(currentPosition).getProductName()};
                if (NetworkUtility.haveNetworkConnection(activity)) {
                    startDownload(params);
                } else
                    Utilities.showNoInternetConnectionToast(activity);
            }
        });
        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // Gives 0 for a null or empty list and the list size otherwise.
        return lsProduct != null && lsProduct.size() > 0 ? lsProduct.size() : 0;
    }

    /**
     * Download the session zip file
     *
     * @param params Array of parameters required to perform the download
     */
    private void startDownload(String[] params) {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        new DownloadSessionAsyncTask(activity).execute(params);
    }

    /**
     * A failed purchase returns silently. A successful one continues only when its SKU matches the
     * product at currentPosition, which leads to the inventory query.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                return;
            }
            if (info.getSku().equals(lsProduct.get(currentPosition).getProductId())) {
                consumeItem();
            }
        }
    };

    /**
     * Any successful inventory query counts as a completed purchase of the product at
     * currentPosition. The returned Inventory is not read, and a failed query only shows a toast.
     */
    private IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                Toast.makeText(activity, "Purchase Fail. Please try it again.", Toast.LENGTH_SHORT).show();
            } else {
                lsProduct.get(currentPosition).setPurchased(true);
                notifyDataSetChanged();
                String[] params = {"http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP, lsProduct.get(currentPosition).getProductName() + ConstantVariable.EXTEND_ZIP, lsProduct.get(currentPosition).getProductName()};
                startDownload(params);
            }
        }
    };

    /**
     * Starts an asynchronous inventory query whose result goes to mReceivedInventoryListener; no
     * item is consumed here.
     */
    private void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
}
