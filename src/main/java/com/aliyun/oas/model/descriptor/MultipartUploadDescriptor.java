/*
 * Loaded from the JSON of a ListParts answer and able to write the same fields back out with dump.
 * load reads the upload id, description, part size, creation date and the Parts array, turning
 * each element into a PartDescriptor. dump writes only the fields that are set, and always writes
 * a Parts array. MultipartUploadTransfer takes its upload id, part size and parts from here.
 */
package com.aliyun.oas.model.descriptor;

import com.aliyun.oas.utils.DateUtil;
import com.aliyun.oas.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A multipart upload and its parts, as ListParts describes it.
 */
public class MultipartUploadDescriptor extends OASDescriptor {
    private String uploadId;
    private String description;
    /**
     * -1 marks an unset size; dump leaves out any size of 0 or less.
     */
    private long partSize = -1;
    private Date creationDate;
    private List<PartDescriptor> partList = new ArrayList<PartDescriptor>();

    public MultipartUploadDescriptor(JSONObject json) {
        load(json);
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getPartSize() {
        return partSize;
    }

    public List<PartDescriptor> getPartList() {
        return partList;
    }

    /**
     * Absent Parts leave an empty part list.
     */
    public void load(JSONObject descriptor) {
        JSONHelper json = new JSONHelper(descriptor);
        uploadId = json.getString("MultipartUploadId");
        description = json.getString("ArchiveDescription");
        partSize = json.getLong("PartSizeInBytes");
        creationDate = json.getDate("CreationDate");
        // Replacing the list means a second load does not add to the parts of the first.
        partList = new ArrayList<PartDescriptor>();
        Object parts = descriptor.get("Parts");
        if (parts instanceof JSONArray) {
            for (Object part : (JSONArray) parts) {
                // Each element must be a JSON object; anything else fails with ClassCastException.
                partList.add(new PartDescriptor((JSONObject) part));
            }
        }
    }

    public String dump() {
        JSONObject json = new JSONObject();
        if (uploadId != null) {
            json.put("MultipartUploadId", uploadId);
        }
        if (description != null) {
            json.put("ArchiveDescription", description);
        }
        if (partSize > 0) {
            json.put("PartSizeInBytes", partSize);
        }
        if (creationDate != null) {
            json.put("CreationDate", DateUtil.formatDate(creationDate));
        }
        JSONArray parts = new JSONArray();
        for (PartDescriptor part : partList) {
            // Parts go in as nested objects through the package-level toJSON, not as JSON strings.
            parts.add(part.toJSON());
        }
        // Written even when there are no parts, as an empty array.
        json.put("Parts", parts);
        return json.toJSONString();
    }
}
