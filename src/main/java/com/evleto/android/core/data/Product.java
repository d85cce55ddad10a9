package com.evleto.android.core.data;

/**
 * Plain product record. quantity, price, discount and weight can be written but have no getters
 * here.
 */
public class Product  {

    /**
     * Identifier of the product.
     */
    private int id;

    /**
     * Timestamp of the product.
     */
    private long timestamp;



    /**
     * Product name.
     */
    private String name;
    
    /**
     * Product code.
     */
    private String code;
    
    private int quantity;

    /**
     * Price
     */
    private double price;

    /**
     * Discount
     */
    private double discount;

    /**
     * Weight
     */
    private double weight;


    /**
     * @return the id
     */
    public int getId() {
        return id;
    }



    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }
    
	 /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) { this.timestamp = timestamp;  }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the code
     */
    public String getCode() { return code;  }

    /**
     * @param code the code to set
     */
    public void setCode(String code) { this.code = code;  }



    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setPrice(double price) { this.price = price; }
    public void setDiscount(double discount) { this.discount = discount; }
    public void setWeight(double weight) { this.weight = weight; }

    /**
     * A product is valid only when its id is not the -1 sentinel and it has a name. A new instance
     * has id 0, so it already passes the id check.
     */
    public boolean isValid() {
        return this.id != -1 && name != null;
    }

    public RequestContext getContext() {
        return context;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    private RequestContext context;
}
