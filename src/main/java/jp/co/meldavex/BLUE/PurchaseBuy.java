/*
 * Plain record of one purchase; its fields are assigned directly and read back through the
 * cpp-prefixed getters.
 */
package jp.co.meldavex.BLUE;

public class PurchaseBuy {

	public String productId;
	public String purchaseData;
	public String signatureData;
	public String priceMicrosData;
	public String currencyData;
	public String purchaseToken;
	/**
	 * Defaults to 0, and each String field defaults to null until it is assigned.
	 */
	public int state;

	public String cppGetProductID() { return this.productId; }
	public String cppGetPurchaseData() { return this.purchaseData; }
	public String cppGetSignatureData() { return this.signatureData; }
	public String cppGetPriceMicrosData() { return this.priceMicrosData; }
	public String cppGetCurrencyData() { return this.currencyData; }
	public String cppGetPurchaseToken() { return this.purchaseToken; }
	public int cppGetState() { return this.state; }
}
