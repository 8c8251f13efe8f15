package app.billing.ui;

import android.app.Application;
import android.util.Log;

import b.e.c.c_2;
import b.r.a_2;
import b.r.m;

import java.util.concurrent.ExecutionException;

public final class BillingViewModel extends a_2 {
    public m<c_2> result;

    public BillingViewModel(final Application application) {
        super(application);
    }

    public void setResultFrom(d.d.c.a.a.a_2 query) {
        try {
            ((m) this.result).h(query.get());
        }
        catch (ExecutionException | InterruptedException exception) {
            Log.e(BillingViewModel.class.getName(), "Unhandled exception", exception);
        }
    }
}
