/*
 * Holds one queued invoice-email request as read from storage: the local row key, the invoice,
 * address and job it concerns, the blank-default flag as text and the row's sync stamp, all fixed
 * at construction.
 */
package com.app.scc.model;

/**
 * A pending "send invoice by email" request (InvoiceEmail row).
 */
public class ClsEmail {
    /**
     * The local row key; DatabaseTest passes it back to getInvoiceEmailRequest to reach the
     * request after this one.
     */
    private final int _id;
    private final String invoiceId, email, jobId, defaultEmailBlank, syncMillis;

    public ClsEmail(int _id, String invoiceId, String email, String jobId, String defaultEmailBlank, String syncMillis) {
        this._id = _id;
        this.invoiceId = invoiceId;
        this.email = email;
        this.jobId = jobId;
        this.defaultEmailBlank = defaultEmailBlank;
        this.syncMillis = syncMillis;
    }

    public int get_id() {
        return _id;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getEmail() {
        return email;
    }

    public String getJobId() {
        return jobId;
    }

    public String getDefaultEmailBlank() {
        return defaultEmailBlank;
    }

    public String getSyncMillis() {
        return syncMillis;
    }
}
