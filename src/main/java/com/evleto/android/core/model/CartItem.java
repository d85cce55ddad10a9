package com.evleto.android.core.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a cart item and keeps track of its quantity
 */
public class CartItem implements Serializable {
   private String code;
   private String name;
   private String description;
   private String group;
   private String section;
   private String ownerId;
   private String ownerName;
   private boolean flagged;
   private Tracker tracker;
   private List<Address3> entries;
   private String reference;

   public CartItem() { }

   public CartItem(String ownerId, String ownerName) {
      this.ownerId = ownerId;
      this.ownerName = ownerName;
   }

   public CartItem(String section, String group, String ownerId, String ownerName) {
      this(ownerId, ownerName);
      this.section = section;
      this.group = group;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getCode() {
      return code;
   }

   public void setCode(String code) {
      this.code = code;
   }

   public String getGroup() {
      return group;
   }

   public void setGroup(String group) {
      this.group = group;
   }

   public String getSection() {
      return section;
   }

   public void setSection(String section) {
      this.section = section;
   }

   public String getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }

   public String getOwnerName() {
      return ownerName;
   }

   public void setOwnerName(String ownerName) {
      this.ownerName = ownerName;
   }

   /**
    * The tracker is created lazily, so reading the count or reserved value on a new item creates
    * it and hasTracker turns true afterwards.
    */
   private Tracker ensureTracker() {
      if (tracker == null) {
         tracker = new Tracker();
      }

      return tracker;
   }

   public boolean hasTracker() {
      return tracker != null;
   }

   public int getCount() {
      return ensureTracker().getCount();
   }

   public void setCount(int count) {
      ensureTracker().setCount(count);
   }

   public int getReserved() {
      return ensureTracker().getReserved();
   }

   public void setReserved(int reserved) {
      ensureTracker().setReserved(reserved);
   }

   /**
    * Moves amount from reserved into count
    * @param amount the amount to transfer, reserved amount will be adjusted negatively
    */
   public void transfer(int amount) {
      int reserved = ensureTracker().getReserved();
      ensureTracker().setReserved(reserved - amount);
      int stolen = ensureTracker().getCount();
      ensureTracker().setCount(stolen + amount);
   }

   public boolean isFlagged() {
      return flagged;
   }

   public void setFlagged(boolean flagged) {
      this.flagged = flagged;
   }

   public List<Address3> getEntries() {
      return entries;
   }

   public void setEntries(List<Address3> entries) {
      this.entries = entries;
   }

   /**
    * An item is complete only when both its name and its description are non-empty.
    */
   public boolean isComplete() {
      return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(description);
   }

   /*
    * The account under the names the account code uses, on the fields the account parser fills:
    * the server user name in name, the access token in description, the id in code, the email in
    * ownerId, the password in ownerName, the history topic in reference and the logged-in state
    * in flagged.
    */

   public String getUsername() {
      return name;
   }

   public void setUsername(String username) {
      this.name = username;
   }

   public String getAccessToken() {
      return description;
   }

   public void setAccessToken(String accessToken) {
      this.description = accessToken;
   }

   public void setAccountId(String accountId) {
      this.code = accountId;
   }

   /**
    * Marks the account as signed in on this device.
    */
   public void setLinked(boolean linked) {
      this.flagged = linked;
   }

   public String getId() {
      return code;
   }

   public String getAccountId() {
      return code;
   }

   public String getEmail() {
      return ownerId;
   }

   public String getPassword() {
      return ownerName;
   }

   /**
    * Keeps the secret the account is signed in with until the server has confirmed it.
    */
   public void setPendingToken(String token) {
      this.ownerName = token;
   }

   public String getHistoryTopic() {
      return reference;
   }

   public List<Address3> getAddresses() {
      return entries;
   }

   public boolean isVerified() {
      return flagged;
   }

   public boolean isConfirmed() {
      return flagged;
   }

   public String getReference() {
      return reference;
   }

   public void setReference(String reference) {
      this.reference = reference;
   }
}
