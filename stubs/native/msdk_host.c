/*
 * Stand-in for the game's native MSDK library: implements every native method of the
 * MSDK and game classes by handing the call to msdk.host.NativeHost.received(name, args).
 * Argument types: I int, J long, Z boolean, B byte, F float, L object.
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
	return (*env)->CallStaticObjectMethodA(env, c, m, &v);
}

static void fwd(JNIEnv *env, const char *name, const char *types, ...)
{
	va_list ap;
	jsize i, n = (jsize) strlen(types);
	jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	jobjectArray args = (*env)->NewObjectArray(env, n, objectClass, NULL);
	jclass host;
	jmethodID received;

	va_start(ap, types);
	for (i = 0; i < n; i++)
	{
		jvalue v;
		jobject o;
		switch (types[i])
		{
		case 'I': v.i = va_arg(ap, jint); o = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); break;
		case 'J': v.j = va_arg(ap, jlong); o = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v); break;
		case 'Z': v.z = (jboolean) va_arg(ap, int); o = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); break;
		case 'B': v.b = (jbyte) va_arg(ap, int); o = box(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", v); break;
		case 'F': v.f = (jfloat) va_arg(ap, double); o = box(env, "java/lang/Float", "(F)Ljava/lang/Float;", v); break;
		default: o = va_arg(ap, jobject); break;
		}
		(*env)->SetObjectArrayElement(env, args, i, o);
	}
	va_end(ap);

	host = (*env)->FindClass(env, "msdk/host/NativeHost");
	if (host == NULL)
		return;
	received = (*env)->GetStaticMethodID(env, host, "received", "(Ljava/lang/String;[Ljava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, host, received, (*env)->NewStringUTF(env, name), args);
}

JNIEXPORT void JNICALL Java_com_calranor_msdk_AmazonCustomActivity_MSDK_1onActivityRestart(JNIEnv *env, jclass self)
{ fwd(env, "MSDK_onActivityRestart", ""); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_AmazonCustomActivity_MSDK_1onActivityResult(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "MSDK_onActivityResult", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_AmazonCustomActivity_MSDK_1onActivityStop(JNIEnv *env, jclass self)
{ fwd(env, "MSDK_onActivityStop", ""); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_GoogleCustomActivity_MSDK_1onActivityRestart(JNIEnv *env, jclass self)
{ fwd(env, "MSDK_onActivityRestart", ""); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_GoogleCustomActivity_MSDK_1onActivityResult(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "MSDK_onActivityResult", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_GoogleCustomActivity_MSDK_1onActivityStop(JNIEnv *env, jclass self)
{ fwd(env, "MSDK_onActivityStop", ""); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_GoogleTvCustomActivity_MSDK_1onActivityRestart(JNIEnv *env, jclass self)
{ fwd(env, "MSDK_onActivityRestart", ""); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_GoogleTvCustomActivity_MSDK_1onActivityResult(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "MSDK_onActivityResult", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_com_calranor_msdk_GoogleTvCustomActivity_MSDK_1onActivityStop(JNIEnv *env, jclass self)
{ fwd(env, "MSDK_onActivityStop", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_FacebookCallback(JNIEnv *env, jclass self, jobject a0, jobject a1, jboolean a2)
{ fwd(env, "FacebookCallback", "LLZ", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_FacebookInviteCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "FacebookInviteCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_FacebookRequestDialogCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "FacebookRequestDialogCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_GraphAPICallback(JNIEnv *env, jclass self, jboolean a0, jobject a1, jbyte a2)
{ fwd(env, "GraphAPICallback", "ZLB", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_FacebookBindings_InitEnv(JNIEnv *env, jclass self)
{ fwd(env, "InitEnv", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonBuyCallback(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "AmazonBuyCallback", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonGetSkusCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "AmazonGetSkusCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonInitCallback(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "AmazonInitCallback", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Amazon_IabAmazonUtils_AmazonPurchasedSkusCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "AmazonPurchasedSkusCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayBuyCallback(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "GooglePlayBuyCallback", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayConsumeCallback(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "GooglePlayConsumeCallback", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayGetSkusCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "GooglePlayGetSkusCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayInitCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "GooglePlayInitCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_GooglePlay_IabGooglePlayUtils_GooglePlayPurchasedSkusCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "GooglePlayPurchasedSkusCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Samsung_IabSamsungUtils_SamsungBuyCallback(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "SamsungBuyCallback", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Samsung_IabSamsungUtils_SamsungGetSkusCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "SamsungGetSkusCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Samsung_IabSamsungUtils_SamsungInitCallback(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "SamsungInitCallback", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Iab_Samsung_IabSamsungUtils_SamsungPurchasedSkusCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "SamsungPurchasedSkusCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnActivityResult(JNIEnv *env, jclass self, jint a0, jint a1, jobject a2)
{ fwd(env, "MsdkJniOnActivityResult", "IIL", a0, a1, a2); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnCreate(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "MsdkJniOnCreate", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnDestroy(JNIEnv *env, jclass self)
{ fwd(env, "MsdkJniOnDestroy", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnNewIntent(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "MsdkJniOnNewIntent", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnPause(JNIEnv *env, jclass self)
{ fwd(env, "MsdkJniOnPause", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnRestart(JNIEnv *env, jclass self)
{ fwd(env, "MsdkJniOnRestart", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnResume(JNIEnv *env, jclass self)
{ fwd(env, "MsdkJniOnResume", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnSaveInstanceState(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "MsdkJniOnSaveInstanceState", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Msdk_MsdkJniOnStop(JNIEnv *env, jclass self)
{ fwd(env, "MsdkJniOnStop", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_MsdkFlurryAdListener_AndroidFlurryCallback(JNIEnv *env, jobject self, jobject a0, jint a1)
{ fwd(env, "AndroidFlurryCallback", "LI", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_MsdkFlurryAdListener_AndroidFlurryEventCallback(JNIEnv *env, jobject self, jint a0, jobject a1)
{ fwd(env, "AndroidFlurryEventCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_Utils_CallCppFunction(JNIEnv *env, jclass self, jlong a0, jlong a1)
{ fwd(env, "CallCppFunction", "JJ", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_ads_MsdkTapjoyUtils_AndroidTapjoyCallback(JNIEnv *env, jclass self, jint a0, jbyte a1, jlong a2, jobject a3, jobject a4)
{ fwd(env, "AndroidTapjoyCallback", "IBJLL", a0, a1, a2, a3, a4); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_ads_trialpay_OfferwallActivity_AndroidTrialpayEventCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "AndroidTrialpayEventCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_AchievementInterfaceCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "AchievementInterfaceCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_ConnectionCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "ConnectionCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_DeconnectionCallback(JNIEnv *env, jclass self)
{ fwd(env, "DeconnectionCallback", ""); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_FriendsCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "FriendsCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_GameAchievementsCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "GameAchievementsCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_LeaderboardInterfaceCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "LeaderboardInterfaceCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_MsdkEventListCallBack(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "MsdkEventListCallBack", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_MsdkQuestCallBack(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "MsdkQuestCallBack", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_MsdkQuestCompletedCallBack(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "MsdkQuestCompletedCallBack", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_ScoreListCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "ScoreListCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_SubmitScoreCallback(JNIEnv *env, jclass self, jint a0, jint a1)
{ fwd(env, "SubmitScoreCallback", "II", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_SurroundingScoresListCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "SurroundingScoresListCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_UpdateAchievementCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "UpdateAchievementCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_UserAchievementsCallback(JNIEnv *env, jclass self, jint a0, jobject a1)
{ fwd(env, "UserAchievementsCallback", "IL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_GameServices_GameServicesUtils_WallPostCallback(JNIEnv *env, jclass self, jint a0)
{ fwd(env, "WallPostCallback", "I", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_communication_serverPN_MsdkAmzHandler_CallbackRegistration(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "CallbackRegistration", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_communication_serverPN_MsdkAmzHandler_PushNotificationCallback(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "PushNotificationCallback", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_social_communication_serverPN_MsdkGcmReceiver_PushNotificationCallback(JNIEnv *env, jclass self, jobject a0)
{ fwd(env, "PushNotificationCallback", "L", a0); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_webview_WebviewUtils_00024MsdkWebViewClient_CallbackUrlLoaded(JNIEnv *env, jobject self, jlong a0, jobject a1)
{ fwd(env, "CallbackUrlLoaded", "JL", a0, a1); }
JNIEXPORT void JNICALL Java_ubisoft_mobile_mobileSDK_webview_WebviewUtils_00024MsdkWebViewClient_CallbackUrlLoading(JNIEnv *env, jobject self, jlong a0, jobject a1)
{ fwd(env, "CallbackUrlLoading", "JL", a0, a1); }
