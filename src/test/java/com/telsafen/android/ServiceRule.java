/*
 * JUnit rule that starts a new ServiceReplacement before each test and stops it afterwards. A test
 * may call stop early, and the cleared field then makes teardown do nothing.
 */
package com.telsafen.android;

import org.junit.rules.ExternalResource;

import webservice.ServiceReplacement;

/** Runs a fresh service replacement around each test. */
public class ServiceRule extends ExternalResource {

  ServiceReplacement service;

  @Override
  protected void before() throws Exception {
    service = new ServiceReplacement();
  }

  @Override
  protected void after() {
    stop();
  }

  void stop() {
    if (service != null) {
      service.stop();
      service = null;
    }
  }
}
