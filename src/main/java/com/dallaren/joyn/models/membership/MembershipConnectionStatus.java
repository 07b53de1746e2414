/*
 * Plain holder pairing a status string with a membership connection model.
 */
package com.dallaren.joyn.models.membership;

import com.dallaren.joyn.data.model.MembershipForConnectionModel;

public class MembershipConnectionStatus {
    public String status;
    public MembershipForConnectionModel connection;
}
