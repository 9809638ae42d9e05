/*
 * A plain serializable holder for a metro area's ids and phone number.
 */
package net.talbeto.talbeto.entities;

import java.io.Serializable;

public class MetroArea implements Serializable {
    public int id;
    public int metroAreaId;
    public String phoneNumber;

    @SuppressWarnings("unused")
    public MetroArea() {}
}
