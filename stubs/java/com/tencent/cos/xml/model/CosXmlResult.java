// Stand-in for the Tencent Cloud COS SDK (cannot be had here): result of a request.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    /** Where the stored object can be fetched. */
    public String accessUrl;
}
