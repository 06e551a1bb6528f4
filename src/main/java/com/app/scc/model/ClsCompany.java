/*
 * Immutable pair of a company id and its display name, both fixed in the constructor and readable
 * through getters; being Serializable, it can be written with Java serialization.
 */
package com.app.scc.model;

import java.io.Serializable;

public class ClsCompany implements Serializable {
    private final String companyId;
    private final String companyName;

    public ClsCompany(String companyId, String companyName) {
        this.companyId = companyId;
        this.companyName = companyName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }
}
