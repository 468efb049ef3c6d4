/*
 * Single-method callback receiving each batch; the tests and example supply it as a lambda.
 */
package com.tapjoy.internal;

/**
 * Takes the batches of an EventUploader; the library's caller hands it in. A batch whose upload
 * throws stays stored.
 */
interface BatchListener {

    void upload(EventBatch batch) throws Exception;
}
