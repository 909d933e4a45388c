/*
 * Registers configuration values in a Koin module under string qualifiers, so consumers resolve
 * them with get(named(...)) and the text must match exactly. Six forward from the Constants object
 * and two are inline literals; factory re-runs its lambda on every lookup rather than caching.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import org.koin.core.qualifier.named
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.utils.Constants

val constantsModule = module {
    factory(named("USER_AGENT_SUFFIX")) { "SxSmartClient2.1.20-dev-2" }
    // Registered as a Double; Koin matches type and qualifier together, so callers must request it
    // as Double.
    factory(named("MINIMUM_PERCENT_VISIBLE")) { 0.75 }
    factory(named("TIME_UPDATE_INTERVAL")) { Constants.TIME_UPDATE_INTERVAL }
    factory(named("EVENT_REQUESTER_INTERVAL")) { Constants.EVENT_REQUESTER_INTERVAL }
    factory(named("VISIBILITY_OBSERVER_CHECK_INTERVAL")) { Constants.VISIBILITY_OBSERVER_CHECK_INTERVAL }
    factory(named("SEQUENCER_CHECK_INTERVAL")) { Constants.SEQUENCER_CHECK_INTERVAL }
    factory(named("USE_COROUTINE_TEST_DISPATCHER")) { Constants.USE_COROUTINE_TEST_DISPATCHER }
    factory(named("SEND_LOG_OUTPUT_TO_SYSTEM_CONSOLE")) { Constants.SEND_LOG_OUTPUT_TO_SYSTEM_CONSOLE }
}
