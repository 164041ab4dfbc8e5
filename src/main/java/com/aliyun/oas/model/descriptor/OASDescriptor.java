/*
 * Common base for JSON-mapped descriptors; it declares no members of its own.
 */
package com.aliyun.oas.model.descriptor;

import com.aliyun.oas.model.common.JSONSerializable;

public abstract class OASDescriptor implements JSONSerializable {
}
