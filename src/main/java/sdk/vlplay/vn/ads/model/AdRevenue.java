package sdk.vlplay.vn.ads.model;

/** Doanh thu từ một impression quảng cáo. */
public final class AdRevenue {

    private final double revenue;
    private final String currency;
    private final String networkName;
    private final String precision;

    /**
     * A null currency defaults to "USD", and a null network or precision becomes "". Revenue is
     * stored as given, with no range check.
     */
    public AdRevenue(double revenue, String currency, String networkName, String precision) {
        this.revenue     = revenue;
        this.currency    = currency != null ? currency : "USD";
        this.networkName = networkName != null ? networkName : "";
        this.precision   = precision != null ? precision : "";
    }

    /** Doanh thu. */
    public double getRevenue() { return revenue; }
    /** Mã tiền tệ, mặc định {@code "USD"}. */
    public String getCurrency() { return currency; }
    /** Tên network. */
    public String getNetworkName() { return networkName; }
    /** Độ chính xác của doanh thu. */
    public String getPrecision() { return precision; }

    @Override
    public String toString() {
        // Prints every field even when it is empty. For example, 0.5 with null network and
        // precision prints AdRevenue{0.5 USD, network=, }.
        return "AdRevenue{" + revenue + " " + currency
                + ", network=" + networkName
                + ", " + precision + "}";
    }
}
