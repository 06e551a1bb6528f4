/*
 * Names the SQLite tables and their own columns. DBAdapter creates the tables from TABLES, and
 * QueryDatabase loops over the same array to find pending rows and to wipe everything before a
 * full download, so a table added here is covered by all of them.
 */
package com.app.scc.database;

/**
 * Implemented by DBAdapter and QueryDatabase so both use these names unqualified.
 */
public interface DatabaseTables {

    String TABLE_USERS = "Users";
    String TABLE_COMPANY = "Company";
    String TABLE_CUSTOMER = "Customer";
    String TABLE_MAIL = "Mail";
    /**
     * JobAppointment is the one table with two pending flags: is_sync for status and confirmation,
     * is_sync2 for the report.
     */
    String TABLE_JOB_APPOINTMENT = "JobAppointment";
    String TABLE_CUSTOMER_EQUIPMENT = "CustomerEquipment";
    String TABLE_CALLPAD_EQUIPMENT = "CallPadEquipment";
    String TABLE_PART_ORDERS_QUEUE = "PartOrdersQueue";
    String TABLE_JOB_PART = "JobPart";
    String TABLE_RECEIVED_PAYMENT = "ReceivedPayment";
    /**
     * Document and StickyNote both use CallPadHistoryLogId as their id column, as the
     * acknowledgement methods in QueryDatabase show.
     */
    String TABLE_DOCUMENT = "Document";
    String TABLE_STICKY_NOTE = "StickyNote";
    /**
     * InvoiceId here is what InvoicePart, InvoiceEquipment, JobServicePerformed and InvoiceEmail
     * point at; QueryDatabase rewrites their copies when the server assigns an id.
     */
    String TABLE_JOB_INVOICE = "JobInvoice";
    String TABLE_INVOICE_PART = "InvoicePart";
    String TABLE_INVOICE_EQUIPMENT = "InvoiceEquipment";
    String TABLE_JOB_SERVICE_PERFORMED = "JobServicePerformed";
    /**
     * InvoiceEmail has no id column of its own, so its rows are found and deleted by InvoiceId.
     */
    String TABLE_INVOICE_EMAIL = "InvoiceEmail";

    /**
     * Each table with its own columns; DBAdapter adds _id, is_sync, is_sync2, sync_date_millis,
     * IsNew and IsDeleted to every one.
     */
    String[][] TABLES = {
            {TABLE_USERS, "UserId, MasterUserId, UserName, Email"},
            {TABLE_COMPANY, "CompanyId, CompanyName"},
            {TABLE_CUSTOMER, "CustomerId, CustomerName, Phone, Address"},
            {TABLE_MAIL, "MailId, Subject, Sender, MailDate"},
            {TABLE_JOB_APPOINTMENT, "JobAppointmentId, JobId, CustomerId, CustomerName, Address, AppointmentDate, Status, IsConfirmed, Report"},
            {TABLE_CUSTOMER_EQUIPMENT, "CustomerEquipmentId, CustomerId, EquipmentName, AttachmentUrl, IsRemoved"},
            {TABLE_CALLPAD_EQUIPMENT, "CallPadEquipmentId, JobId, CustomerEquipmentId, EquipmentName"},
            {TABLE_PART_ORDERS_QUEUE, "PartOrderQueueId, PartLocationId, JobId, OrderQuantity, OrderStatus, CreatedBy, CreatedDate, ModifiedBy, ModifiedDate, Description, Avability, PartNumber, HoldLocation"},
            {TABLE_JOB_PART, "JobPartId, JobId, PartNumber, Quantity"},
            {TABLE_RECEIVED_PAYMENT, "ReceivedPaymentId, InvoiceId, JobId, Amount, PaymentMethod"},
            {TABLE_DOCUMENT, "CallPadHistoryLogId, JobId, Document, AttachmentUrl"},
            {TABLE_STICKY_NOTE, "CallPadHistoryLogId, JobId, Note"},
            {TABLE_JOB_INVOICE, "InvoiceId, JobId, Description, BillingAddress, PONumber, Total, Signature"},
            {TABLE_INVOICE_PART, "InvoicePartId, InvoiceId, PartNumber, Quantity"},
            {TABLE_INVOICE_EQUIPMENT, "InvoiceEquipmentId, InvoiceId, EquipmentName, AttachmentUrl, IsRemoved"},
            {TABLE_JOB_SERVICE_PERFORMED, "ServicePerformedId, InvoiceId, Description"},
            {TABLE_INVOICE_EMAIL, "InvoiceId, Email, JobId, DefaultEmailBlank"},
    };
}
