/*
 * Koin module that registers the ad client's core objects as lazily created singletons. Several
 * interfaces resolve to one shared concrete instance: SmartCoreFacadeImpl backs two of them,
 * WebViewController three and MediaVolumeController two. State set through one interface is
 * therefore seen through the others. Constructors take either IKoinDi or KoinDi, so the container
 * has to resolve both types.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import android.content.Context
import android.media.AudioManager
import android.view.View
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.SxAdSlotController
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi
import tv.spotx.smartclientandroid.lib.outstream.VisibilityObserver
import tv.spotx.smartclientandroid.lib.smartcorefacade.CoreCommandDispatcher
import tv.spotx.smartclientandroid.lib.smartcorefacade.EventDispatcher
import tv.spotx.smartclientandroid.lib.smartcorefacade.EventRequester
import tv.spotx.smartclientandroid.lib.smartcorefacade.IClickThroughHandler
import tv.spotx.smartclientandroid.lib.smartcorefacade.ClickThroughHandler
import tv.spotx.smartclientandroid.lib.smartcorefacade.IMuteToggle
import tv.spotx.smartclientandroid.lib.smartcorefacade.IVolumeState
import tv.spotx.smartclientandroid.lib.smartcorefacade.IWebViewHolder
import tv.spotx.smartclientandroid.lib.smartcorefacade.JavaScriptProxy
import tv.spotx.smartclientandroid.lib.smartcorefacade.MediaVolumeController
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreFacade
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreFacadeImpl
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreJsInterface
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdOverlayContainer
import tv.spotx.smartclientandroid.lib.smartcorefacade.TimeUpdateDispatcher
import tv.spotx.smartclientandroid.lib.smartcorefacade.WebViewController
import tv.spotx.smartclientandroid.lib.smartcorefacade.WebViewHolder
import tv.spotx.smartclientandroid.lib.utils.BrowserHelper
import tv.spotx.smartclientandroid.lib.utils.TrackerRecorder

val coreModule = module {

    // Context comes from the bound View, so resolving it fails unless a View is in the container.
    // AudioManager and BrowserHelper depend on this binding.
    single {
        get<View>().context
    }

    single {
        SmartCoreFacadeImpl(get<IKoinDi>())
    }

    // Returns the existing SmartCoreFacadeImpl singleton instead of building another, so callers
    // of the facade and of the JS interface share one object.
    single<SmartCoreFacade> {
        get<SmartCoreFacadeImpl>()
    }

    single<SmartCoreJsInterface> {
        get<SmartCoreFacadeImpl>()
    }

    single {
        TrackerRecorder()
    }

    single {
        SxAdSlotController(get<KoinDi>())
    }

    single {
        WebViewHolder(get<IKoinDi>())
    }

    single<IWebViewHolder> {
        get<WebViewHolder>()
    }

    single {
        WebViewController(get<IKoinDi>())
    }

    // These three bindings all return the single WebViewController, so commands, JavaScript calls
    // and event dispatch go through one controller.
    single<CoreCommandDispatcher> {
        get<WebViewController>()
    }

    single<JavaScriptProxy> {
        get<WebViewController>()
    }

    single<EventDispatcher> {
        get<WebViewController>()
    }

    single {
        SxAdOverlayContainer(get<IKoinDi>())
    }

    single {
        EventRequester(get<KoinDi>())
    }

    single {
        TimeUpdateDispatcher(get<KoinDi>())
    }

    single {
        VisibilityObserver(get<IKoinDi>())
    }

    single {
        // getSystemService returns a nullable platform object, and the non-null cast throws on
        // first resolution if the audio service is unavailable.
        get<Context>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    single {
        // Built through a factory method rather than a constructor; IMuteToggle and IVolumeState
        // then reuse this instance.
        MediaVolumeController.create(get<KoinDi>())
    }

    single<IMuteToggle> {
        get<MediaVolumeController>()
    }

    single<IVolumeState> {
        get<MediaVolumeController>()
    }

    single {
        BrowserHelper(get<Context>())
    }

    // Registered only under its interface, so requests for the concrete ClickThroughHandler type
    // do not resolve in this module.
    single<IClickThroughHandler> {
        ClickThroughHandler(get<KoinDi>())
    }
}
