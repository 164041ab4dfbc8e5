package com.aliyun.oas.model.request;

/**
 * Lists every vault.
 */
public class ListVaultsRequest {
}
