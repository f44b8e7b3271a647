package social;

/**
 * Social-login router type kept for the deprecated
 * VLPlaySDKManager.getSocialLoginRouter / setSocialLoginRouter pair; it has no members.
 */
public interface SocialLoginRouter {
}
