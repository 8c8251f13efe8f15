package app.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import b.o.d.c_2;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.util.painter.views.SignaturePad;

import app.util.Callback;

public class SignatureCreatorFragment
        extends c_2 {

    public int padSize;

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
    public void I( Bundle savedInstanceState ) {
        super.I( savedInstanceState );

        if( this.f0 != null ) {
            if( this.f0.getWindow() != null ) {
                this.f0.getWindow().getAttributes().windowAnimations
                        = R.style.DialogAnimation;
            }
        }
    }

    @Override
    public View R(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(
                R.layout.layout_signature_creator ,
                container
        );

        if( f0 != null ) {
            if( f0.getWindow() != null ) {
                f0.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            }

            f0.setCanceledOnTouchOutside( false );
        }

        ( (Button) root.findViewById( R.id.btn_cancel ) ).setOnClickListener(
                cancelView -> {
                    resultCallback.onResult( new Object[]{ (byte) 2 , null } );

                    A0();
                }
        );

        divider = root.findViewById( R.id.view_divider );

        signPad = root.findViewById( R.id.imageView_sign_area );
        deleteButton = root.findViewById( R.id.btn_delete );
        deleteButton.setVisibility( View.GONE );

        acceptButton = root.findViewById( R.id.btn_accept_signature );
        acceptButton.setVisibility( View.GONE );

        divider.setVisibility( View.GONE );

        deleteButton.setOnClickListener( v -> {
            signPad.clear();

            acceptButton.setVisibility( View.GONE );
            deleteButton.setVisibility( View.GONE );
            divider.setVisibility( View.GONE );
        } );

        Bitmap workBitmap = Bitmap.createBitmap(
                padSize ,
                padSize ,
                Bitmap.Config.ARGB_8888
        );

        signPad.setMaxWidth( signPad.getMinimumWidth() );

        signPad.setSignatureBitmap( workBitmap );
        signPad.setOnSignedListener(
                new SignaturePad.OnSignedListener() {
                }
        );

        acceptButton.setOnClickListener(
                btn -> {
                    if( resultCallback!= null ) {
                        Bitmap outputImage = signPad.getSignatureBitmap( false );
                        if( outputImage != null ) {
                            resultCallback.onResult(
                                    new Object[]{ (byte) 2 , outputImage }
                            );

                            A0();
                        }
                    }
                }
        );

        return root;
    }

}
