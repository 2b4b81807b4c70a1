/*
 * Stand-in for the native chart engine libnavnative.so, which can't be had: a thin JNI trampoline.
 * Each native method of the app's engine classes is bound here by its JNI name and forwards the call,
 * receiver first, to the static method module_method of the Java class navnative.Engine
 * (stubs/navnative/java), which does the work. Engine.sig(name) gives each method's descriptor.
 */
#include <jni.h>

static jmethodID lookup(JNIEnv *e, jclass c, const char *name) {
	jmethodID s = (*e)->GetStaticMethodID(e, c, "sig", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring js = (jstring) (*e)->CallStaticObjectMethod(e, c, s, (*e)->NewStringUTF(e, name));
	if ((*e)->ExceptionCheck(e))
		return 0;
	const char *d = (*e)->GetStringUTFChars(e, js, 0);
	jmethodID m = (*e)->GetStaticMethodID(e, c, name, d);
	(*e)->ReleaseStringUTFChars(e, js, d);
	return m;
}

#define P(...) __VA_ARGS__
#define FN2(C, N) Java_##C##_##N
#define FN(C, N) FN2(C, N)
#define HEAD(T, C, N, PA, NAME) JNIEXPORT T JNICALL FN(C, N)(JNIEnv *e, jobject o P PA) { \
	jclass c = (*e)->FindClass(e, "navnative/Engine"); jmethodID m = c ? lookup(e, c, NAME) : 0; \
	if (!m)
/* V: void method; R: method returning T through CallStatic<K>Method. */
#define V(C, N, PA, AR) HEAD(void, C, N, PA, #C "_" #N) return; (*e)->CallStaticVoidMethod(e, c, m, o P AR); }
#define R(T, K, C, N, PA, AR) HEAD(T, C, N, PA, #C "_" #N) return 0; return (*e)->CallStatic##K##Method(e, c, m, o P AR); }

#define bm galberio_navnetwork_NavBasemapsDownloader
#define rf galberio_navnetwork_NavRegionsFilter
#define rc galberio_navnetwork_NavRemoteConfigurationManager
#define tm galberio_navnetwork_NavTileManager
#define nt galberio_navinterface_NavTile
#define ip it_brinotor_navinapp_InAppProductsManager
#define nm it_brinotor_nativelib_NavManager
#define sm it_brinotor_nativelib_SearchModule
#define tr galberio_navtrack_Track

V(bm, init, (, jobject a, jobject b), (, a, b))
R(jint, Int, bm, Configure, (, jstring a, jstring b, jstring d, jstring f, jstring g, jint h, jobjectArray i), (, a, b, d, f, g, h, i))
R(jint, Int, bm, downloadBasemapsForRegions, (, jobjectArray a), (, a))

V(rf, init, (, jobject a, jobject b), (, a, b))
R(jboolean, Boolean, rf, addRegion, (, jstring a, jint b), (, a, b))
R(jboolean, Boolean, rf, removeRegion, (, jstring a, jint b), (, a, b))
R(jboolean, Boolean, rf, isSet, (, jint a, jstring b), (, a, b))
R(jboolean, Boolean, rf, downloadRegions, (), ())
R(jobject, Object, rf, getCenterForRegion, (, jstring a), (, a))
R(jobject, Object, rf, getRegionListForPoint, (, jobject a, jint b), (, a, b))
R(jobject, Object, rf, getRegionListForRect, (, jobject a, jint b), (, a, b))
R(jboolean, Boolean, rf, doesRegionContainPoint, (, jstring a, jobject b), (, a, b))
R(jint, Int, rf, Configure, (, jstring a, jstring b, jstring d, jstring f, jstring g, jint h, jstring i), (, a, b, d, f, g, h, i))

R(jint, Int, rc, init, (, jstring a, jstring b, jstring d, jstring f, jstring g, jstring h), (, a, b, d, f, g, h))

V(tm, init, (, jobject a, jobject b, jint d, jint f), (, a, b, d, f))
R(jint, Int, tm, checkUpdates, (, jobject a, jint b), (, a, b))
R(jint, Int, tm, configure, (, jstring a, jstring b, jstring d, jstring f, jobjectArray g, jintArray h, jint i, jboolean j, jstring k),
		(, a, b, d, f, g, h, i, j, k))
R(jint, Int, tm, requestAreaTiles, (, jstring a, jobject b, jobject d, jboolean f, jboolean g, jboolean h), (, a, b, d, f, g, h))
V(tm, nativeAbortAllRequests, (), ())
V(tm, coverage, (, jstring a, jobject b, jobject d, jobject f), (, a, b, d, f))
R(jint, Int, tm, nUpdate, (, jboolean a), (, a))
R(jboolean, Boolean, tm, loadTiles, (, jobject a, jobject b, jboolean d), (, a, b, d))
R(jboolean, Boolean, tm, uninstallTiles, (, jstring a, jobject b, jobject d), (, a, b, d))
V(nt, flushCoverageDB, (, jobject a), (, a))

V(ip, init, (, jobject a), (, a))
R(jint, Int, ip, deleteProductPurchase, (, jstring a), (, a))
R(jint, Int, ip, fakePurchaseProduct, (, jstring a, jstring b), (, a, b))
R(jint, Int, ip, purchaseProduct, (, jstring a, jstring b, jstring d), (, a, b, d))
R(jint, Int, ip, getProductResources, (, jstring a, jobject b), (, a, b))
R(jint, Int, ip, getProducts, (, jobject a, jint b, jboolean d), (, a, b, d))
R(jint, Int, ip, configure, (, jstring a, jstring b, jstring d, jstring f, jstring g, jstring h, jstring i, jstring j, jint k, jobject l),
		(, a, b, d, f, g, h, i, j, k, l))

V(nm, create, (, jobject a, jint b), (, a, b))
V(nm, initNav, (, jstring a, jboolean b), (, a, b))
R(jboolean, Boolean, nm, isInitialized, (), ())
R(jobject, Object, nm, getDrawNavContext, (), ())
R(jobject, Object, nm, getMapBuffer, (), ())
V(nm, navAddChart, (, jstring a), (, a))
V(nm, navRemoveChart, (, jstring a), (, a))
V(nm, selectMapArea, (, jint a, jint b, jint d, jint f), (, a, b, d, f))
V(nm, drawMap, (, jobject a, jint b, jboolean d, jboolean f), (, a, b, d, f))
V(nm, stopDrawing, (), ())
V(nm, setDateTime, (, jint a, jint b, jint d, jint f, jint g, jint h, jint i), (, a, b, d, f, g, h, i))
V(nm, setParameter, (, jstring a, jobject b), (, a, b))
V(nm, setRegionFilterSubSet, (, jint a), (, a))
V(nm, syncActivateUgc, (, jboolean a), (, a))
V(nm, syncSetLanguage, (, jstring a), (, a))
R(jobject, Object, nm, getIconForItem, (, jint a), (, a))
R(jobject, Object, nm, syncGetDetailedInfoForUrl, (, jstring a, jstring b, jint d, jint f, jboolean g), (, a, b, d, f, g))
R(jobject, Object, nm, syncUgcGetMetainfoForURL, (, jstring a), (, a))
R(jobject, Object, nm, syncGetQuickInfo, (, jint a, jint b, jint d), (, a, b, d))
R(jfloat, Float, nm, syncGetDistance, (, jint a, jint b, jint d, jint f), (, a, b, d, f))
R(jdouble, Double, nm, syncGetBearing, (, jint a, jint b, jint d, jint f), (, a, b, d, f))
V(nm, latLongToMm, (, jobject a, jobject b), (, a, b))
R(jobject, Object, nm, mMtoLatLong, (, jobject a), (, a))
V(sm, setRegionFilterSubSet, (, jint a), (, a))
R(jobject, Object, sm, search, (, jstring a, jint b, jint d, jint f), (, a, b, d, f))

R(jboolean, Boolean, tr, open, (, jstring a), (, a))
V(tr, addPoint, (, jobject a, jboolean b), (, a, b))
R(jint, Int, tr, getPointCount, (), ())
V(tr, getFirstAndLast, (, jobject a, jobject b), (, a, b))
V(tr, retrieveTrack, (, jobject a), (, a))
