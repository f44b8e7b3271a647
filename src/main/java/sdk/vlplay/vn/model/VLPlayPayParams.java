package sdk.vlplay.vn.model;

import java.io.Serializable;

/** One product to pay for, handed to the Payment screen as its "PAY_PARAMS" extra. */
public class VLPlayPayParams implements Serializable {

    private final String productId;
    private final String roleId;
    private final String roleName;
    private final String serverGameId;
    private final String rechargeType;
    private final String extraData;

    public VLPlayPayParams(String productId, String roleId, String roleName, String serverGameId,
                           String rechargeType, String extraData) {
        this.productId = productId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverGameId = serverGameId;
        this.rechargeType = rechargeType;
        this.extraData = extraData;
    }

    public String getProductId() {
        return productId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerGameId() {
        return serverGameId;
    }

    /** The recharge type; "IN_GAME" when none was given. */
    public String getRechargeType() {
        return rechargeType != null ? rechargeType : "IN_GAME";
    }

    public String getExtraData() {
        return extraData;
    }
}
