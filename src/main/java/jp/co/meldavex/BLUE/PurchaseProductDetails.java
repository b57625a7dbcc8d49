/*
 * Plain record of one product's listing details, read through the cpp-prefixed getters.
 */
package jp.co.meldavex.BLUE;

class PurchaseProductDetails
{
	public String productId;
	public String title;
	public String price;
	public String currency;
	/**
	 * Defaults to 0 until set; kept as a long beside the display string held in price.
	 */
	public long priceMicros;

	public String cppGetProductID() { return this.productId; }
	public String cppGetTitle() { return this.title; }
	public String cppGetPrice() { return this.price; }
	public String cppGetCurrency() { return this.currency; }
	public long cppGetPriceMicros() { return this.priceMicros; }

	public PurchaseProductDetails() {}
}
