/*
 * Models one payment transaction whose amounts arrive as decimal strings and are turned into
 * BigDecimal on each read. The amount is kept in the id field, so setAmount and getAmount both go
 * through id, and getNetAmount subtracts any refunded amount from it. Status and type map integer
 * codes to enum constants with a fallback, and flags is a bit sum read through TransactionFlag.
 */
package com.evleto.android.core.model;

import java.math.BigDecimal;
import java.util.Date;

public class Transaction {
    private String id;
    private TransactionStatus status;
    private String currency;
    private Date date;
    private TransactionType type;
    private String refundedAmount;
    private int flags;

    /**
     * Parses on each call; a null or non-numeric string makes the BigDecimal constructor throw.
     */
    public BigDecimal getAmount() {
        return new BigDecimal(this.id);
    }

    public void setAmount(String amount) {
        this.id = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    public void setRefundedAmount(String refundedAmount) {
        this.refundedAmount = refundedAmount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSettled() {
        return TransactionFlag.TRANSACTION_SETTLED.isSet(getFlags());
    }

    public boolean isIncludedInFees() {
        return TransactionFlag.INCLUDED_IN_FEES.isSet(getFlags());
    }

    /**
     * Without a refund the net equals the amount; amount "25.00" with refund "5.50" gives 19.50.
     */
    public BigDecimal getNetAmount() {
        BigDecimal refundedAmount = BigDecimal.ZERO;
        if (this.refundedAmount != null) {
            refundedAmount = new BigDecimal(this.refundedAmount);
        }
        return getAmount().subtract(refundedAmount);
    }

    public enum TransactionStatus {
        NEW(0),
        APPROVED(1),
        DECLINED(2);

        private int code;

        TransactionStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Null and unknown codes both fall back to NEW, so a code of 7 reads the same as 0.
         */
        public static TransactionStatus fromCode(Integer code) {
            if (code != null) {
                for (TransactionStatus status : values()) {
                    if (status.getCode() == code) {
                        return status;
                    }
                }
            }
            return TransactionStatus.NEW;
        }
    }

    public enum TransactionType {
        NA(0),
        VOID(1),
        REFUND(2),
        REAUTH(3),
        ON_SETTLEMENT(4);

        private int code;

        TransactionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Null and unmatched codes give NA, the same as code 0.
         */
        public static TransactionType fromCode(Integer code) {
            if (code != null) {
                for (TransactionType type : values()) {
                    if (type.getCode() == code) {
                        return type;
                    }
                }
            }
            return NA;
        }
    }

    public enum TransactionFlag {
        TRANSACTION_SETTLED(1 << 0),
        INCLUDED_IN_FEES(1 << 1);

        private int mask;

        TransactionFlag(int mask) {
            this.mask = mask;
        }

        /**
         * TRANSACTION_SETTLED is bit 0 and INCLUDED_IN_FEES bit 1, so flags 3 sets both and flags
         * 2 only the fee bit.
         */
        public boolean isSet(int flags) {
            return (flags & mask) != 0;
        }
    }
}
