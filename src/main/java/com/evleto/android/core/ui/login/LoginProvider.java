package com.evleto.android.core.ui.login;

/**
 * Describes the type of identity provider a given user used to log in.
 *
 */
public enum LoginProvider
{
   /** Identity managed by the app's own account system */
   EVLETO("evleTo"),
   /** Identity managed by Facebook */
   FACEBOOK("facebook");


   /**
    * toString returns this label rather than the constant's name.
    */
   private String label;


   LoginProvider(String label)
   {
      this.label = label;
   }


   /**
    * @see Enum#toString()
    */
   @Override
   public String toString()
   {
      return label;
   }
}
