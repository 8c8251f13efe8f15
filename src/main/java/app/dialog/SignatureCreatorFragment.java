/*
 * Dialog where the user draws a signature on a square pad and gets the result back through a
 * Callback. The accept, delete and divider controls are hidden until drawing starts, and hidden
 * again whenever the pad is cleared. Accepting passes an Object array holding a byte code and the
 * transparent signature bitmap; cancelling passes the same code with null, so the receiver tells
 * them apart by the second element.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.pelmezo.pdfscanner.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import app.util.Callback;

public class SignatureCreatorFragment
        extends DialogFragment {

    /**
     * Edge length in pixels of the square bitmap the pad starts with.
     */
    public int padSize;

    /**
     * Receives an array of (byte) 2 and a bitmap or null; accept checks it for null before use.
     */
    public Callback resultCallback;

    public SignaturePad signPad;

    public Button acceptButton;
    public Button deleteButton;

    public View divider;


    public SignatureCreatorFragment(
            int padSize ,
            Callback callback
    ) {
        this.padSize = padSize;
        this.resultCallback = callback;
    }


    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        if( this.getDialog() != null ) {
            if( this.getDialog().getWindow() != null ) {
                // Set in onActivityCreated, once the dialog's window exists, so the open and close
                // animation applies.
                this.getDialog().getWindow().getAttributes().windowAnimations
                        = R.style.DialogAnimation;
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(
                R.layout.layout_signature_creator ,
                container
        );

        if( getDialog() != null ) {
            if( getDialog().getWindow() != null ) {
                getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            }

            // An outside tap would dismiss the dialog without telling resultCallback, so it is
            // disabled.
            getDialog().setCanceledOnTouchOutside( false );
        }

        ( (Button) root.findViewById( R.id.btn_cancel ) ).setOnClickListener(
                cancelView -> {
                    resultCallback.onResult( new Object[]{ (byte) 2 , null } );

                    dismiss();
                }
        );

        divider = root.findViewById( R.id.view_divider );

        signPad = root.findViewById( R.id.imageView_sign_area );
        deleteButton = root.findViewById( R.id.btn_delete );
        deleteButton.setVisibility( View.GONE );

        acceptButton = root.findViewById( R.id.btn_accept_signature );
        acceptButton.setVisibility( View.GONE );

        divider.setVisibility( View.GONE );

        // Manual clear hides the controls directly as well as through onClear.
        deleteButton.setOnClickListener( v -> {
            signPad.clear();

            acceptButton.setVisibility( View.GONE );
            deleteButton.setVisibility( View.GONE );
            divider.setVisibility( View.GONE );
        } );

        // For example, a padSize of 600 gives a 600×600 ARGB_8888 bitmap at 4 bytes per pixel,
        // about 1.4 MB.
        Bitmap workBitmap = Bitmap.createBitmap(
                padSize ,
                padSize ,
                Bitmap.Config.ARGB_8888
        );

        signPad.setMaxWidth( signPad.getMinimumWidth() );

        signPad.setSignatureBitmap( workBitmap );
        signPad.setOnSignedListener(
                new SignaturePad.OnSignedListener() {
                    @Override
                    public void onStartSigning() {
                        // The first stroke reveals the controls needed to accept or erase it.
                        acceptButton.setVisibility( View.VISIBLE );
                        deleteButton.setVisibility( View.VISIBLE );
                        divider.setVisibility( View.VISIBLE );
                    }

                    @Override
                    public void onSigned() {
                    }

                    @Override
                    public void onClear() {
                        acceptButton.setVisibility( View.GONE );
                        deleteButton.setVisibility( View.GONE );
                        divider.setVisibility( View.GONE );
                    }
                }
        );

        acceptButton.setOnClickListener(
                btn -> {
                    if( resultCallback!= null ) {
                        Bitmap outputImage = signPad.getTransparentSignatureBitmap( false );
                        // If the pad yields no bitmap, nothing is sent and the dialog stays open.
                        if( outputImage != null ) {
                            resultCallback.onResult(
                                    new Object[]{ (byte) 2 , outputImage }
                            );

                            dismiss();
                        }
                    }
                }
        );

        return root;
    }

}
