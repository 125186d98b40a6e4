/*
 * Shows each upload item as a list row with a thumbnail, name and progress bar or, for an errored
 * item, a red FAILED label with retry and delete buttons. Rows are drawn from the list given to
 * the constructor, and the buttons call AMPhotoManager with the item's task id and then ask the
 * list to redraw. Row views may be recycled, so the text, image, progress, listeners and
 * visibility are set again on every bind.
 */
package net.garlevel.topsinventory.PhotoManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.garlevel.topsinventory.R;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

public class ItemListAdapter extends ArrayAdapter<UploadItem> {

    /**
     * The tag text is taken from DashBoardActivity's class name.
     */
    private static String TAG = DashBoardActivity.class.getSimpleName();

    /**
     * The same list object passed to the ArrayAdapter constructor, so the rows read here match the
     * adapter's own count.
     */
    private List<UploadItem> mUploadItems;

    public ItemListAdapter(Context c, int resource, List<UploadItem> model){
        super (c,resource,model);
        mUploadItems = model;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) throws IndexOutOfBoundsException,IllegalStateException {

        final LinearLayout infoArea;

        // A recycled row is reused as it is; only a null row is inflated from item_row.
        if(row == null){
            LayoutInflater vi = LayoutInflater.from(getContext());
            row = vi.inflate(R.layout.item_row, parent, false);
        }
        UploadItem u = mUploadItems.get(position);
        infoArea = row.findViewById(R.id.llInfoArea);
        final LinearLayout buttonArea = row.findViewById(R.id.llItemButtonAction);

        // Row clicks are caught and ignored.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });



        ImageView imageView = row.findViewById(R.id.list_image);
        // Asks Utilities for a 64 by 64 thumbnail of the item's file on every bind.
        imageView.setImageBitmap(Utilities.getThumbnailForImage(u.getItemFilePath(),64,64));
        TextView txtName = row.findViewById(R.id.txtItemName);
        TextView txtProgress = row.findViewById(R.id.txtProgress);
        // Shows the stored percentage, so a value of 40 reads "40 %"; the bar below uses the same
        // value.
        txtProgress.setText(String.format("%d %%",u.getFileProgress()));
        ProgressBar progressBar = row.findViewById(R.id.progressBarItem);
        progressBar.setProgress(u.getFileProgress());

        Button btnRetry = row.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the uploadItem on the row
                UploadItem item = mUploadItems.get(position);
                // Uses the position captured when the row was bound, and the manager matches on
                // that item's task id.
                AMPhotoManager.getInstance(getContext()).retryItemWithIdentifier(item.getTaskIdentifier());
                notifyDataSetChanged();
            }
        });
        Button btnDelete = row.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadItem item = mUploadItems.get(position);
                // Removes the item from the manager's queue by task id, which also saves it;
                // notifyDataSetChanged then redraws the list.
                AMPhotoManager.getInstance(getContext()).deleteItemWithIdentifier(item.getTaskIdentifier());
                notifyDataSetChanged();

            }
        });

        // Errored rows hide the info area and show the buttons, and every other row does the
        // reverse, so a recycled row never keeps the previous layout.
        if(u.hasError()){
            txtName.setTextColor(ContextCompat.getColor(getContext(), R.color.COLOR_TXI_RED));
            String txt = String.format("FAILED: %s",u.getItemName());
            txtName.setText(txt);
            infoArea.setVisibility(View.GONE);
            buttonArea.setVisibility(View.VISIBLE);
        }else {
            txtName.setTextColor(ContextCompat.getColor(getContext(), R.color.COLOR_TXI_BLUE));
            txtName.setText(u.getItemName());
            infoArea.setVisibility(View.VISIBLE);
            buttonArea.setVisibility(View.GONE);
        }


        return row;

    }


}
