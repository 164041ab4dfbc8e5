/*
 * One part from the Parts array of a ListParts answer: its byte range, content etag and tree etag.
 * toJSON writes back only the fields that are set, and both dump and
 * MultipartUploadDescriptor.dump build on it.
 */
package com.aliyun.oas.model.descriptor;

import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.utils.JSONHelper;

import net.minidev.json.JSONObject;

/**
 * One uploaded part of a multipart upload, as ListParts describes it.
 */
public class PartDescriptor extends OASDescriptor {
    private Range range;
    private String contentEtag;
    private String treeEtag;

    public PartDescriptor(JSONObject json) {
        load(json);
    }

    public Range getRange() {
        return range;
    }

    public String getContentEtag() {
        return contentEtag;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public void load(JSONObject descriptor) {
        JSONHelper json = new JSONHelper(descriptor);
        // Text such as "0-1048575" becomes a Range; a null string leaves the range null, and text
        // without a dash throws.
        range = Range.parse(json.getString("RangeInBytes"));
        contentEtag = json.getString("ContentEtag");
        treeEtag = json.getString("TreeEtag");
    }

    public String dump() {
        return toJSON().toJSONString();
    }

    /**
     * Package-level so MultipartUploadDescriptor can nest the object in its Parts array.
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (range != null) {
            json.put("RangeInBytes", range.toString());
        }
        if (contentEtag != null) {
            json.put("ContentEtag", contentEtag);
        }
        if (treeEtag != null) {
            json.put("TreeEtag", treeEtag);
        }
        return json;
    }
}
