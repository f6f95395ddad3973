/*
 * Mutable bean mirroring one AccountChoice message. The copying constructor reads the scalar
 * fields and flattens the parameter and language-string lists into id-to-value maps. The no-arg
 * constructor leaves strings and maps null and flags false until the setters fill them.
 * AccountChoiceManager builds these from each response and looks up languageStrings by key to
 * localize text.
 */
package com.sytevel.mpayment.qr.androidapp.model;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;

import java.util.HashMap;
import java.util.Map;

public class AccountChoiceType {
  private String choiceId;
  private String label;
  private String description;
  private String logoURL;
  private String formURL;
  private boolean paymentChoice;
  private boolean receiveChoice;
  private String wizardTypeId;

  private Map<String, String> parameters;
  private Map<String, String> languageStrings;

  /**
   * Both maps stay null here, so getLanguageStrings callers need filled instances.
   */
  public AccountChoiceType() {

  }

  public AccountChoiceType(PaymentBrokerPayerMessages.AccountChoice accountChoice) {
    this.setChoiceId(accountChoice.getChoiceId());
    this.setLabel(accountChoice.getLabel());
    this.setDescription(accountChoice.getDescription());
    this.setLogoURL(accountChoice.getLogoURL());
    this.setFormURL(accountChoice.getFormURL());
    // Unlike the manager's filter, the flags are read here without a has-check.
    this.setPaymentChoice(accountChoice.getPaymentChoice());
    this.setReceiveChoice(accountChoice.getReceiveChoice());
    this.setWizardTypeId(accountChoice.getWizardTypeId());

    Map<String, String> parameters = new HashMap<String, String>();
    Map<String, String> languageStrings = new HashMap<String, String>();
    // A repeated id keeps the later value: ids "a"→"1" then "a"→"2" leave "a"→"2".
    for (PaymentBrokerBasics.Parameter parameter : accountChoice.getParameters().getParameterList()) {
      parameters.put(parameter.getId(), parameter.getValue());
    }

    for (PaymentBrokerBasics.Parameter parameter : accountChoice.getLanguageStrings().getParameterList()) {
      languageStrings.put(parameter.getId(), parameter.getValue());
    }

    // The maps are built locally and then handed over whole, so a partly filled map is never
    // visible.
    this.setParameters(parameters);
    this.setLanguageStrings(languageStrings);

  }

  public String getChoiceId() {
    return choiceId;
  }

  public void setChoiceId(String choiceId) {
    this.choiceId = choiceId;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLogoURL() {
    return logoURL;
  }

  public void setLogoURL(String logoURL) {
    this.logoURL = logoURL;
  }

  public String getFormURL() {
    return formURL;
  }

  public void setFormURL(String formURL) {
    this.formURL = formURL;
  }

  public boolean isPaymentChoice() {
    return paymentChoice;
  }

  public void setPaymentChoice(boolean paymentChoice) {
    this.paymentChoice = paymentChoice;
  }

  public boolean isReceiveChoice() {
    return receiveChoice;
  }

  public void setReceiveChoice(boolean receiveChoice) {
    this.receiveChoice = receiveChoice;
  }

  public String getWizardTypeId() {
    return wizardTypeId;
  }

  public void setWizardTypeId(String wizardTypeId) {
    this.wizardTypeId = wizardTypeId;
  }

  /**
   * Returns the stored map itself, so changes made by a caller alter this object.
   */
  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public Map<String, String> getLanguageStrings() {
    return languageStrings;
  }

  public void setLanguageStrings(Map<String, String> languageStrings) {
    this.languageStrings = languageStrings;
  }
}
