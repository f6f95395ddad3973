/*
 * Plain value object describing one account: holder, type, id, name, status, balance, currency,
 * presentation links, a state code, payment and receive permissions, and peer-to-peer transfer
 * limits. All values arrive through one 20-argument constructor. Afterwards only accountId and the
 * p2p fields have setters, and most other fields can be read back only through toString. The
 * static constants give the state codes this object is meant to carry.
 */
package com.sytevel.mpayment.qr.androidapp.model;

public class AccountObject {
  /**
   * The constructor stores whatever int it gets for state, without checking it against these
   * codes.
   */
  public static int ACCOUNT_STATE_ACTIVE = 0;
  public static int ACCOUNT_STATE_DEFAULT = 1;
  public static int ACCOUNT_STATE_DELETED = 10;

  private String accountHolderId;
  private String accountTypeId;
  private String accountId;
  private String accountName;
  private String accountStatus;
  /**
   * Balance is kept as text; nothing here parses it or applies p2pDecimals to it.
   */
  private String balance;
  private String currency;
  private String logoUri;
  private int state;
  private boolean isCurrentReceiveAccount;
  private boolean isPaymentAllowed;
  private boolean isReceiveAllowed;
  private String accountDescription;
  private String informationUri;
  private int p2pDecimals;
  private boolean p2pAllowed;
  /**
   * Min and max limits are stored as given, with no check that min does not exceed max.
   */
  private double p2pTransferMinAmount;
  private double p2pTransferMaxAmount;
  private String p2pPeriodType;
  private double p2pPeriodMaxAmount;

  /**
   * Arguments are positional and many neighbours share a type (runs of Strings, booleans and
   * doubles), so two swapped values still compile and are stored silently.
   */
  public AccountObject(String accountHolderId, String accountTypeId, String accountId,
      String accountName, String accountStatus, String balance, String currency, String logoUri,
      int state, boolean isCurrentReceiveAccount, boolean isPaymentAllowed,
      boolean isReceiveAllowed, String accountDescription, String informationUri,
      int p2pDecimals, boolean p2pAllowed, double p2pTransferMinAmount,
      double p2pTransferMaxAmount, String p2pPeriodType, double p2pPeriodMaxAmount) {

    this.accountHolderId = accountHolderId;
    this.accountTypeId = accountTypeId;
    this.accountId = accountId;
    this.accountName = accountName;
    this.accountStatus = accountStatus;
    this.balance = balance;
    this.currency = currency;
    this.logoUri = logoUri;
    this.state = state;
    this.isCurrentReceiveAccount = isCurrentReceiveAccount;
    this.isPaymentAllowed = isPaymentAllowed;
    this.isReceiveAllowed = isReceiveAllowed;
    this.accountDescription = accountDescription;
    this.informationUri = informationUri;
    this.p2pDecimals = p2pDecimals;
    // These setters only assign, so they act the same as the direct assignments around them.
    this.setP2pAllowed(p2pAllowed);
    this.p2pTransferMinAmount = p2pTransferMinAmount;
    this.p2pTransferMaxAmount = p2pTransferMaxAmount;
    this.setP2pPeriodType(p2pPeriodType);
    this.setP2pPeriodMaxAmount(p2pPeriodMaxAmount);
  }

  public boolean isPaymentAllowed() {
    return isPaymentAllowed;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  @Override
  public String toString() {
    // Prints every field, with the description and information link last, so the order differs
    // from the constructor's; the p2p labels carry a space after "=".
    return "AccountObject [accountHolderId=" + accountHolderId + ", accountTypeId=" + accountTypeId
        + ", accountId=" + accountId + ", accountName=" + accountName + ", accountStatus="
        + accountStatus + ", balance=" + balance + ", currency=" + currency + ", logoUri="
        + logoUri + ", state=" + state + ", isCurrentReceiveAccount=" + isCurrentReceiveAccount
        + ", isPaymentAllowed=" + isPaymentAllowed + ", isReceiveAllowed=" + isReceiveAllowed +
        ", p2pDecimals= " + p2pDecimals + ", p2pAllowed= " + p2pAllowed + ", p2pTransferMinAmount= " +
        p2pTransferMinAmount + ", p2pTransferMaxAmount= " + p2pTransferMaxAmount + ", p2pPeriodType= " +
        p2pPeriodType + ", p2pPeriodMaxAmount= " + p2pPeriodMaxAmount +
        ", accountDescription=" + accountDescription + ", informationUri=" + informationUri
        + "]";
  }

  public int getP2pDecimals() {
    return p2pDecimals;
  }

  public void setP2pDecimals(int p2pDecimals) {
    this.p2pDecimals = p2pDecimals;
  }

  public boolean isP2pAllowed() {
    return p2pAllowed;
  }

  public void setP2pAllowed(boolean p2pAllowed) {
    this.p2pAllowed = p2pAllowed;
  }

  public double getP2pTransferMinAmount() {
    return p2pTransferMinAmount;
  }

  public void setP2pTransferMinAmount(double p2pTransferMinAmount) {
    this.p2pTransferMinAmount = p2pTransferMinAmount;
  }

  public double getP2pTransferMaxAmount() {
    return p2pTransferMaxAmount;
  }

  public void setP2pTransferMaxAmount(double p2pTransferMaxAmount) {
    this.p2pTransferMaxAmount = p2pTransferMaxAmount;
  }

  public String getP2pPeriodType() {
    return p2pPeriodType;
  }

  public void setP2pPeriodType(String p2pPeriodType) {
    this.p2pPeriodType = p2pPeriodType;
  }

  public double getP2pPeriodMaxAmount() {
    return p2pPeriodMaxAmount;
  }

  public void setP2pPeriodMaxAmount(double p2pPeriodMaxAmount) {
    this.p2pPeriodMaxAmount = p2pPeriodMaxAmount;
  }
}
