/*
 * Shows a saved photo given by the launching intent's data URI, with share, delete, set-as and
 * edit actions on it. onCreate resolves the URI once into a file path, which is used for the
 * toolbar title and for deleting the file. Every way out goes through doBackOperation, which sets
 * a result and finishes. Edit returns RESULT_OK with the URI, system back or the toolbar arrow
 * returns RESULT_CANCELED with the URI, and a successful delete returns RESULT_CANCELED without
 * one.
 */
package com.prisario.photoeditor.photoeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.BitmapUtils;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.lb.library.ToastUtil;

import java.io.File;

public class PhotoDetailActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Content URI from the launching intent. It is used to display, share and set the photo, to
     * delete its media store row, and it is handed back to the caller.
     */
    private Uri imageUri;
    /**
     * Treated as possibly null. Deletion checks for null, and the title step catches the
     * NullPointerException that a null path causes.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoeditor_details);
        imageUri = getIntent().getData();
        imagePath = BitmapUtils.getRealPathFromUri(getApplicationContext(), imageUri);
        ImageView imageView = (ImageView) findViewById(R.id.photoeditor_photoview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);
        LinearLayout share = (LinearLayout) findViewById(R.id.photoeditor_share);
        share.setOnClickListener(this);
        PhotoEditorUtils.setButton(share, R.drawable.vector_detail_share, R.string.photoeditor_share);
        LinearLayout delete = (LinearLayout) findViewById(R.id.photoeditor_delete);
        delete.setOnClickListener(this);
        PhotoEditorUtils.setButton(delete, R.drawable.vector_photo_delete, R.string.photoeditor_delete);
        LinearLayout setAs = (LinearLayout) findViewById(R.id.photoeditor_set_as);
        setAs.setOnClickListener(this);
        PhotoEditorUtils.setButton(setAs, R.drawable.vector_detail_setas, R.string.photoeditor_set_as);
        LinearLayout edit = (LinearLayout) findViewById(R.id.photoeditor_edit);
        edit.setOnClickListener(this);
        PhotoEditorUtils.setButton(edit, R.drawable.vector_detail_edit, R.string.photoeditor_edit);
        try
        {
            // new File(null) throws NullPointerException, which is caught below so the toolbar
            // keeps its layout title. For a path like /a/b.jpg, the title is formatted with /a.
            File file = new File(imagePath);
            toolbar.setTitle(getString(R.string.photoeditor_saved, file.getParent()));
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        // Loaded from the URI rather than the path, so the photo still shows when no path was
        // resolved.
        ImageLoader.loadObject(imageView, imageUri);
    }

    /**
     * Shared by the four action buttons and the toolbar navigation view. Any id that is not
     * matched, such as the navigation arrow's, takes the back path.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.photoeditor_share)
        {
            share();
        } else if (view.getId() == R.id.photoeditor_delete)
        {
            confirmDelete();
        } else if (view.getId() == R.id.photoeditor_set_as)
        {
            setAs();
        } else if (view.getId() == R.id.photoeditor_edit)
        {
            // go back to the editor with this photo
            doBackOperation(Activity.RESULT_OK, true);
        } else
        {
            onBackPressed();
        }
    }

    /**
     * Offers the photo through an ACTION_ATTACH_DATA chooser and grants the chosen app read access
     * to the content URI. Any exception while starting it is printed and otherwise ignored.
     */
    private void setAs()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.photoeditor_set_as)));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks first. Only the OK button deletes; the negative button just closes the dialog and
     * leaves this screen open.
     */
    private void confirmDelete()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.photoeditor_delete)
                .setMessage(R.string.photoeditor_delete_photo)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The file is removed first. The media store row is deleted only when the
                        // file delete succeeded, so a failed delete (or no file path) leaves both in
                        // place.
                        boolean result = imagePath != null && new File(imagePath).delete();
                        if (result)
                        {
                            getContentResolver().delete(imageUri, null, null);
                        }
                        if (result)
                        {
                            ToastUtil.show(PhotoDetailActivity.this, R.string.photoeditor_delete_success);
                            // No URI is attached. The editor closes on any non-OK result, so a
                            // deleted photo closes the editor too.
                            doBackOperation(Activity.RESULT_CANCELED, false);
                        } else
                        {
                            ToastUtil.show(PhotoDetailActivity.this, R.string.photoeditor_delete_failed);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Single exit point. needResultUri decides whether the caller receives the photo URI as result
     * data, and the activity finishes right after the result is set.
     */
    private void doBackOperation(int resultCode, boolean needResultUri)
    {
        Intent intent = new Intent();
        if (needResultUri)
        {
            intent.setData(imageUri);
        }
        setResult(resultCode, intent);
        finish();
    }


    /**
     * System back does not finish with the default result. It returns RESULT_CANCELED with the
     * URI, which the editor handles by closing with this photo.
     */
    @Override
    public void onBackPressed()
    {
        doBackOperation(Activity.RESULT_CANCELED, true);
    }

    /**
     * Sends the URI as EXTRA_STREAM with a wildcard image type and no chooser. If starting the
     * activity throws, the exception is printed and nothing else happens.
     */
    private void share()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/*");
            startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
