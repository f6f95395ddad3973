/*
 * Holds, as a single shared instance, the account choices from the latest
 * GetNewAccountChoicesResponse, split into those marked for payment and those marked for
 * receiving. updateAccountChoiceList replaces both lists in place, and the getters hand out the
 * same live lists, so callers see later updates. The two lookup helpers return a localized string
 * for a key and fall back to the key itself when no entry exists.
 */
package com.sytevel.mpayment.qr.androidapp.model;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * SinglePointAccess class-singleton. Contains the choices for payment and receiving accounts.
 */
public class AccountChoiceManager {
  private static final Logger logger = Logger.getLogger(AccountChoiceManager.class);

  /*
   * Singleton pattern
   */
  private static AccountChoiceManager manager = null;

  public static AccountChoiceManager getInstance() {
    // The instance is created on the first call and reused after that.
    if (manager == null) {
      manager = new AccountChoiceManager();
    }
    return manager;
  }

  private List<AccountChoiceType> paymentAccountChoice = new ArrayList<AccountChoiceType>();
  private List<AccountChoiceType> receivingAccountChoice = new ArrayList<AccountChoiceType>();

  private AccountChoiceManager() {
    super();
  }

  public void updateAccountChoiceList(PaymentBrokerPayerMessages.GetNewAccountChoicesResponse msg) {
    paymentAccountChoice.clear();
    receivingAccountChoice.clear();

    // A choice flagged for both goes into both lists as two separate objects; a choice flagged for
    // neither, or with the flag unset, is dropped.
    for (PaymentBrokerPayerMessages.AccountChoice ac : msg.getAccountChoiceList()) {
      if (ac.hasPaymentChoice() && ac.getPaymentChoice()) {
        paymentAccountChoice.add(new AccountChoiceType(ac));
      }

      if (ac.hasReceiveChoice() && ac.getReceiveChoice()) {
        receivingAccountChoice.add(new AccountChoiceType(ac));
      }
    }
  }

  public List<AccountChoiceType> getPaymentAccountChoiceList() {
    return paymentAccountChoice;
  }

  public List<AccountChoiceType> getReceivingAccountChoiceList() {
    return receivingAccountChoice;
  }

  public String getLocalizedString(Map<String, String> languageSrings, String text) {
    if (!languageSrings.containsKey(text)) {
      return text;
    }

    return languageSrings.get(text);
  }

  /**
   * position indexes the payment list only; an out-of-range position, or any other failure, is
   * logged as a warning and the key is returned unchanged.
   */
  public String getLanguageValue(int position, String key) {
    try {
      AccountChoiceType accountChoiceType = paymentAccountChoice.get(position);
      if (!accountChoiceType.getLanguageStrings().containsKey(key)) {
        return key;
      }
      return accountChoiceType.getLanguageStrings().get(key);
    } catch (Exception ewe) {
      logger.warn("Error: " + ewe.getMessage());
    }
    return key;
  }
}
