/*
 * Splits a scanned text on semicolons into an item: three or more parts give id, res and icode,
 * fewer keep only the first part as serialNumber, and a fourth part fills nfcnum.
 */
package de.brabevia.android.qr.models;

public class ModelQrItem
{
    private int id;
    private int res;
    private String icode;
    private String serialNumber;
    private String nfcnum;

    public ModelQrItem(String raw) throws NumberFormatException, NullPointerException {
      String arr[]= raw.split(";");
        // Example: "12;3;A7;99" gives id 12, res 3, icode "A7" and nfcnum "99", while "S55" gives
        // serialNumber "S55" with id and res -1.
        if (arr.length >2) {
            this.id = Integer.valueOf(arr[0]);
            this.res = Integer.valueOf(arr[1]);
            this.icode = arr[2];
        }
        else if(arr.length>0) {
            this.serialNumber= arr[0];
            this.id = -1;
            this.res = -1;
            this.icode = "";
        }
        else {
            this.id = -1;
            this.res = -1;
            this.icode = "";
        }

        if(arr.length>3) {
            this.nfcnum=arr[3];
        }
    }

    public int getId()
    {
        return id;
    }

    public int getRes()
    {
        return res;
    }

    public String getIcode()
    {
        return icode;
    }
    public String getNfcnum()
    {
        return nfcnum;
    }
    public String getSerialNumber()
    {
        return serialNumber;
    }
}
