/*
 * Mutable pair of two ETag strings stored exactly as given. The constructor sets both, nothing
 * checks them, and either may be null or replaced later through its setter.
 */
package com.aliyun.oas.model.common;

//上传分片对象返回的数据：content的ETag和tree的ETag
public class PartEtagData {
    private String contentEtag;
    private String treeEtag;

    public PartEtagData(String contentEtag, String treeEtag) {
        this.contentEtag = contentEtag;
        this.treeEtag = treeEtag;
    }

    public String getContentEtag() {
        return contentEtag;
    }

    public void setContentEtag(String contentEtag) {
        this.contentEtag = contentEtag;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public void setTreeEtag(String treeEtag) {
        this.treeEtag = treeEtag;
    }

}
