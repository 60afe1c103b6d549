/*
 * Shows what is stored on a scanned transit card, either a TravelCard or a CardReader smart card:
 * tickets left, zones, the last validation time and minutes remaining, or the dates of a period
 * pass. newInstance puts the card in cardObject and stores the FragmentNavigator in a companion
 * field that every instance shares. On resume, showCard posts the companion update method that
 * matches the card type to the main-looper handler. That method fills the views found in
 * onCreateView, then reveals the scroll view and hides the progress view. Once drawn, cardObject
 * becomes Unit so later resumes do not redraw, and onConfigurationChanged puts shownCard back
 * before rebuilding the view.
 */
package com.fenvozo.orariGTT.View

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.content.res.Configuration

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.android.libraries.utils.ads.admob.AdManager
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.google.android.gms.ads.AdSize

import calypso.ticket.TicketUtilsKt.getContracts
import calypso.ticket.TicketUtilsKt.getRemainingTime
import calypso.ticket.TicketUtilsKt.getTariffCode
import calypso.ticket.TicketUtilsKt.getValidity
import calypso.ticket.TicketUtilsKt.isPeriodType
import calypso.ticket.TicketUtilsKt.isTicketType

import analytics.ScreenTracker
import app.card.CardReader
import app.card.CardReader.ValidityStatus
import app.card.TravelCard
import app.core.FragmentNavigator
import app.dialogs.NfcCardInfoDialog
import app.menu.AndroidUtils

import java.util.Locale

class BipCardFragment : Fragment() {
    private var lastValidationLabel: TextView? = null
    private var lastValidationContent: TextView? = null
    private var minutesRemainingLabel: TextView? = null
    private var minutesRemainingContent: TextView? = null
    private var cardDetailsButton: Button? = null
    /**
     * One message line shared by several cases: minutes used up, a ticket not yet validated, an
     * unused ticket, an expired or not-yet-valid pass, and no valid subscription. Each branch sets
     * its own text and red colour.
     */
    private var minutesExhaustedAdvertise: TextView? = null
    /**
     * Created in onCreate on the main looper. All card drawing and the delayed keyboard hiding go
     * through it, so a showCard call made before onCreate posts nothing.
     */
    private var handler: Handler? = null
    /**
     * The card still waiting to be drawn: a TravelCard, a CardReader, null, or Unit once showCard
     * has handled it. onResume passes it to showCard.
     */
    private var cardObject: Any? = null
    /**
     * The last card handed to showCard. It stays set after cardObject becomes Unit, so
     * onConfigurationChanged can queue the same card again for the rebuilt view.
     */
    private var shownCard: Any? = null
    /**
     * Created in onCreate and driven from the lifecycle callbacks: banner in onCreateView, load in
     * onResume, pause in onPause, destroy in onDestroy.
     */
    private var adManager: AdManager? = null
    private var rootView:View? = null
    /**
     * Hidden when the view is created. Each update method reveals it only after a card has been
     * drawn, and hides it again on an inactive card or an exception.
     */
    private var scrollView:View? = null
    /**
     * Each update method hides it at its end, whatever the outcome, except when it returns early
     * to retry on a detached fragment.
     */
    private var progressView:View? = null
    private var cardMiniature: ImageView? = null
    private var subscriptionType: TextView? = null
    private var remainingTicketsLabel: TextView? = null
    private var remainingTicketsContent: TextView? = null
    private var remainingTicketsContainer:LinearLayout? = null
    private var areasNumberLabel: TextView? = null
    private var areasNumberContent: TextView? = null
    private var areasNumberContainer:LinearLayout? = null
    /**
     * Holds the validation rows. It is hidden for an unused or unvalidated ticket and for a smart
     * card with no usable status.
     */
    private var ticketValidationLayout: LinearLayout? = null
    /**
     * Vertical for tickets, so the label sits above the date. Horizontal for period passes, where
     * these same rows show "valid from" and "valid to" side by side.
     */
    private var lastValidationLayout: LinearLayout? = null

    /**
     * The lock only covers storing the fields and posting the work. The drawing runs later on the
     * main looper, outside this lock.
     */
    @Synchronized
    fun showCard(card: Any?) {
        // Only a TravelCard or a CardReader is rendered. Null and Unit are ignored, so the
        // showCard call in onResume draws only a card set by newInstance, or set back by a
        // configuration change, that has not been shown yet.
        if (card is TravelCard || card is CardReader) {
            cardObject = card
            // Kept apart from cardObject, which is overwritten with Unit below, so a configuration
            // change still knows which card was on screen.
            shownCard = card
            // Both branches only post work to the handler, so the views change after this call
            // returns, on the main looper.
            if (card is TravelCard) {
                showChipOnPaper(card)
            } else {
                showSmartCard(card as CardReader)
            }
            // marks the card as already shown
            cardObject = Unit
        }
    }

    @Synchronized
    private fun showChipOnPaper(chipOnPaper: TravelCard) {
        // If handler is still null, nothing is posted and the card is not drawn. retryChipOnPaper
        // re-enters here while the fragment is detached.
        handler?.post { updateChipOnPaperView(chipOnPaper, this) }
    }

    @Synchronized
    private fun showSmartCard(cardWrapper: CardReader) {
        // Same posting as showChipOnPaper. retrySmartCard re-enters here while the fragment is
        // detached.
        handler?.post { updateSmartCardView(this, cardWrapper) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-runs view creation through the fragment manager, which shows the new layout in place
        // of the old one; onResume then draws the card shown before in it.
        cardObject = shownCard
        // commitNow runs each transaction at once. The detach has therefore finished before the
        // attach starts, and cardObject is already restored when the re-attached fragment resumes.
        parentFragmentManager.beginTransaction().detach(this).commitNowAllowingStateLoss()
        parentFragmentManager.beginTransaction().attach(this).commitNowAllowingStateLoss()
        // The keyboard is hidden 200 ms later on the main looper, after the view above has been
        // re-created.
        handler?.postDelayed({ hideOverlayOnConfigChange(this@BipCardFragment) }, 200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before showCard or any delayed keyboard hide can post work; both use safe
        // calls and silently skip while it is null.
        handler = Handler(Looper.getMainLooper())
        // The ad manager is configured for content rated T and reports through the analytics
        // object held by the application instance.
        adManager = AdManager(activity)
            .configure(
                AdManager.MaxAdContentRating.RATING_T,
                analytics = (MyApplication.getInstance() as OrariGTT).analytics
            )
    }

    /**
     * Clears any items already in the menu, so this screen adds no options of its own. Any
     * exception from clear is caught and ignored.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            menu.clear()
        } catch (e: Exception) {
            e.toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view the update methods write to is looked up here. A card drawn before this point
        // would find null fields and change nothing, through the safe calls.
        rootView = inflater.inflate(R.layout.fragment_bipcard_layout, container, false)
        scrollView = rootView?.findViewById(R.id.scrollView)
        // The card details stay hidden until an update method has filled them.
        scrollView?.visibility = View.GONE
        progressView = rootView?.findViewById(R.id.progress_view_frame)
        cardMiniature = rootView?.findViewById<View>(R.id.card_miniature_placeholder) as ImageView
        subscriptionType = rootView?.findViewById<View>(R.id.subscription_type) as TextView
        remainingTicketsLabel = rootView?.findViewById<View>(R.id.remaining_tickets) as TextView
        remainingTicketsContent = rootView?.findViewById<View>(R.id.remaining_tickets_content) as TextView
        remainingTicketsContainer = rootView?.findViewById<View>(R.id.remaining_tickets_container) as LinearLayout
        areasNumberLabel = rootView?.findViewById<View>(R.id.areas_number) as TextView
        areasNumberContent = rootView?.findViewById<View>(R.id.areas_number_content) as TextView
        areasNumberContainer = rootView?.findViewById<View>(R.id.areas_number_container) as LinearLayout
        ticketValidationLayout = rootView?.findViewById<View>(R.id.ticketValidationLinearLayout) as LinearLayout
        lastValidationLayout = rootView?.findViewById<View>(R.id.lastValidationLinearLayout) as LinearLayout
        lastValidationLabel = rootView?.findViewById<View>(R.id.ultima_convalida) as TextView
        lastValidationContent = rootView?.findViewById<View>(R.id.ultima_convalida_content) as TextView
        minutesRemainingLabel = rootView?.findViewById<View>(R.id.minuti_rimanenti) as TextView
        minutesRemainingContent = rootView?.findViewById<View>(R.id.minuti_rimanenti_content) as TextView
        cardDetailsButton = rootView?.findViewById<View>(R.id.card_details_button) as Button
        minutesExhaustedAdvertise = rootView?.findViewById<View>(R.id.minuti_finiti_advertise) as TextView
        val activity = activity
        // The activity is captured now, so the keyboard hide runs 200 ms later even if the
        // fragment's activity reference changes in between.
        if (activity != null) handler?.postDelayed(
            { hideOverlayOnCreate(activity) },
            200
        )
        ScreenTracker.INSTANCE.trackScreen(activity, "BipCardFragment")
        // The banner callback gets the banner view and its size. It moves the drawer's dragger pin
        // up by the banner height plus 15, so with a banner height of 50 the bottom margin becomes
        // 65. A width of zero hides the banner.
        if (rootView != null && adManager != null)
            adManager!!.showBanner(
                rootView as ViewGroup, AdSize.SMART_BANNER, Gravity.BOTTOM,
                getString(R.string.admob_banner_ad_unit_id)
            ) { admobBannerView, bannerSize ->
                val draggerPinContainer =
                    this@BipCardFragment.activity?.findViewById<View>(R.id.navigation_drawer_dragger_pin)
                if (draggerPinContainer != null) {
                    val mlp =
                        draggerPinContainer.layoutParams as ViewGroup.MarginLayoutParams
                    mlp.bottomMargin = bannerSize.y + 15
                    draggerPinContainer.layoutParams = mlp
                }
                if (bannerSize.x == 0) admobBannerView.visibility = View.GONE
                else admobBannerView.visibility = View.VISIBLE
            }
        return rootView
    }

    /**
     * The navigator is the companion field, which holds the one passed to the latest newInstance
     * call, not necessarily this fragment's own.
     */
    override fun onDestroy() {
        if (navigator != null) {
            navigator!!.onFragmentDestroyed(this)
        }
        if (adManager != null) adManager!!.destroy()
        super.onDestroy()
    }

    override fun onDetach() {
        if (navigator != null) {
            navigator!!.onFragmentStopped(this)
        }
        // Clears the navigator shared by every instance. Any other live BipCardFragment then skips
        // its navigator calls until newInstance sets one again.
        navigator = null
        super.onDetach()
    }

    /**
     * Tells the shared navigator first, then pauses the ads, before the framework pause.
     */
    override fun onPause() {
        if (null != navigator) {
            navigator!!.onFragmentPaused(this)
        }
        if (adManager != null) adManager!!.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Draws a card passed to newInstance on the first resume, or the shown card again after a
        // configuration change. Later resumes find Unit and draw nothing.
        showCard(cardObject)
        // The cast requires the host to be an AppCompatActivity. The title is set only when that
        // activity has a support action bar.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.drawerTitleBipCard)
        }
        if (null != navigator) {
            navigator!!.onFragmentResumed(this)
        }
        // Hides the keyboard 200 ms after resuming, once the screen has settled.
        handler?.postDelayed({ hideOverlayOnResume(this@BipCardFragment) }, 200)
        // Ads are loaded on every resume, paired with the pause in onPause.
        if (adManager != null) adManager!!.load()
    }

    @Keep
    companion object {
        /**
         * Companion state shared by every BipCardFragment. newInstance sets it and onDetach clears
         * it, and each lifecycle callback checks it for null before use.
         */
        private var navigator: FragmentNavigator? = null

        /**
         * Runs on the main looper. An inactive card hides the scroll view. A detached fragment
         * returns early and retries after 100 ms, which skips the keyboard and progress lines at
         * the end. A null context leaves the scroll view as it was. Any exception hides the scroll
         * view.
         */
        private fun updateChipOnPaperView(chipOnPaper: TravelCard, frag: BipCardFragment) {
            try {
                if (chipOnPaper.isActive) {
                    if (frag.isDetached) {
                        // The retry goes back through showChipOnPaper. It repeats every 100 ms for
                        // as long as the fragment stays detached.
                        frag.handler?.postDelayed({ retryChipOnPaper(frag, chipOnPaper) }, 100)
                        return
                    }
                    val context = frag.context
                    if (null != context) {
                        chipOnPaper.getCardNumber()?.toString()
                        frag.cardMiniature?.setImageResource(chipOnPaper.drawableRes)
                        frag.cardMiniature?.visibility = View.VISIBLE
                        frag.subscriptionType?.visibility = View.VISIBLE
                        frag.subscriptionType?.text = chipOnPaper.cachedTypeName
                        frag.remainingTicketsLabel?.text = frag.getString(R.string.bigliettiRimanenti)
                        frag.remainingTicketsLabel?.visibility = View.VISIBLE
                        frag.remainingTicketsContent?.text = String.format(Locale.ITALY,"%s", chipOnPaper.remainingTickets())
                        frag.remainingTicketsContent?.visibility = View.VISIBLE
                        frag.remainingTicketsContainer?.visibility = View.VISIBLE
                        // The zone count appears only when the category is above 1. Category 1
                        // hides the zone rows; category 3 shows "3".
                        if(chipOnPaper.getCategory()>1) {
                            frag.areasNumberLabel?.visibility = View.VISIBLE
                            frag.areasNumberContent?.visibility = View.VISIBLE
                            frag.areasNumberContainer?.visibility = View.VISIBLE
                            frag.areasNumberContent?.text = chipOnPaper.getCategory().toString()
                        } else {
                            frag.areasNumberLabel?.visibility = View.GONE
                            frag.areasNumberContent?.visibility = View.GONE
                            frag.areasNumberContainer?.visibility = View.GONE
                        }
                        // Zero tickets left shows the count in red; any other count shows it in
                        // green.
                        if (chipOnPaper.remainingTickets() == 0) frag.remainingTicketsContent?.setTextColor(
                            Color.RED
                        ) else frag.remainingTicketsContent?.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.green_700
                            )
                        )
                        frag.lastValidationLayout?.orientation = LinearLayout.VERTICAL
                        // When isInvalid() is true, the card has a validation to show with its
                        // date and time. Otherwise the validation block is hidden and the
                        // virginTicketOrCarnet message is shown instead.
                        if (chipOnPaper.isInvalid()) {
                            val date = chipOnPaper.formatExpiryDate()
                            val time = chipOnPaper.formatTime()
                            frag.ticketValidationLayout?.visibility = View.VISIBLE
                            frag.lastValidationLabel?.text = frag.getString(R.string.dataOraUltimaConvalida)
                            frag.lastValidationLabel?.visibility = View.VISIBLE
                            frag.lastValidationContent?.text = "$date $time"
                            frag.lastValidationContent?.visibility = View.VISIBLE
                            // With zero minutes left, the date turns red and the minutes row is
                            // hidden. The message then depends on whether any tickets remain:
                            // minutiFinitiAdvertise if some do,
                            // minutiFinitiAndNoMoreTicketsAdvertise if none.
                            if (chipOnPaper.remainingMinutes() == 0L) {
                                frag.lastValidationContent?.setTextColor(Color.RED)
                                frag.minutesRemainingLabel?.visibility = View.GONE
                                frag.minutesRemainingContent?.visibility = View.GONE
                                if (chipOnPaper.remainingTickets() > 0) frag.minutesExhaustedAdvertise?.text = frag.getString(
                                    R.string.minutiFinitiAdvertise
                                ) else frag.minutesExhaustedAdvertise?.text = frag.getString(
                                    R.string.minutiFinitiAndNoMoreTicketsAdvertise
                                )
                                frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                                frag.minutesExhaustedAdvertise?.setTextColor(Color.RED)
                            } else {
                                frag.lastValidationContent?.setTextColor(
                                    ContextCompat.getColor(context, R.color.green_700)
                                )
                                frag.minutesRemainingLabel?.text = frag.getString(R.string.minutiRimanenti)
                                frag.minutesRemainingLabel?.visibility = View.VISIBLE
                                frag.minutesRemainingContent?.text = String.format(
                                    Locale.ITALY, "%s",
                                    chipOnPaper.remainingMinutes()
                                )
                                frag.minutesRemainingContent?.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.green_700
                                    )
                                )
                                frag.minutesRemainingContent?.visibility = View.VISIBLE
                                frag.minutesExhaustedAdvertise?.visibility = View.GONE
                            }
                        } else {
                            frag.ticketValidationLayout?.visibility = View.GONE
                            frag.minutesExhaustedAdvertise?.text = frag.getString(R.string.virginTicketOrCarnet)
                            frag.minutesExhaustedAdvertise?.setTextColor(Color.RED)
                            frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                        }
                        // Cards of this type never offer the details dialog.
                        frag.cardDetailsButton?.visibility = View.GONE
                        frag.scrollView?.visibility = View.VISIBLE
                    }
                } else frag.scrollView?.visibility = View.GONE

            } catch (e: Exception) {
                e.toString()
                frag.scrollView?.visibility = View.GONE

            }
            // Reached after every outcome except the detached early return, so the progress view
            // goes away even when nothing was drawn.
            AndroidUtils.hideKeyboard(frag.activity)
            frag.progressView?.visibility = View.GONE
        }

        /**
         * Used by the delayed retry while the fragment is detached. It posts the update again
         * rather than drawing directly.
         */
        private fun retryChipOnPaper(fragment: BipCardFragment, chipOnPaper: TravelCard) {
            fragment.showChipOnPaper(chipOnPaper)
        }

        /**
         * Posted 200 ms after a configuration change. A failure to hide the keyboard is caught and
         * ignored.
         */
        private fun hideOverlayOnConfigChange(fragment: BipCardFragment) {
            try {
                AndroidUtils.hideKeyboard(fragment.activity)
            } catch (e: Exception) {
                e.toString()
            }
        }

        /**
         * Posted from onCreateView with the activity captured there. Exceptions are caught and
         * ignored.
         */
        private fun hideOverlayOnCreate(activity: FragmentActivity) {
            try {
                AndroidUtils.hideKeyboard(activity)
            } catch (e: Exception) {
                e.toString()
            }
        }

        /**
         * Posted 200 ms after each resume. Exceptions are caught and ignored.
         */
        private fun hideOverlayOnResume(fragment: BipCardFragment) {
            try {
                AndroidUtils.hideKeyboard(fragment.activity)
            } catch (e: Exception) {
                e.toString()
            }
        }

        /**
         * Runs on the main looper. The status is sorted into a ticket type, a period type or
         * neither, and each branch fills its own rows. A null status skips all branches and leaves
         * showThinContractCard true, so the block at the end hides the detail rows and shows the
         * no-valid-subscription message. Detached, null-context and exception cases behave as in
         * updateChipOnPaperView.
         */
        private fun updateSmartCardView(frag: BipCardFragment, cardWrapper: CardReader) {
            try {
                if (frag.isDetached) {
                    frag.handler?.postDelayed({ retrySmartCard(frag, cardWrapper) }, 100)
                    return
                }
                val context = frag.context
                if (null != context) {
                    frag.cardMiniature?.setImageResource(cardWrapper.getCardDrawable())
                    frag.cardMiniature?.visibility = View.VISIBLE
                    var showThinContractCard =
                        true // stays true unless one of the branches below has handled the status
                    // The status is read once to choose the branch. The tariff description is
                    // fetched again through getStatus() inside each branch.
                    val status = cardWrapper.getStatus()
                    if (status != null) {
                        if (isTicketType(status!!)) {
                            frag.subscriptionType?.visibility = View.VISIBLE
                            val contract = cardWrapper.getStatus()?.getTariff()
                            val contractLabel = contract?.getDescription()
                            if (contractLabel != null) {
                                // The label is the card type name, followed by " - " and the
                                // tariff description when the tariff has one.
                                frag.subscriptionType?.text = "${cardWrapper.getCardType().name} - ${contractLabel}"
                            } else frag.subscriptionType?.text = cardWrapper.getCardType().name
                            frag.remainingTicketsLabel?.text = frag.getString(R.string.bigliettiRimanenti)
                            frag.remainingTicketsLabel?.visibility = View.VISIBLE
                            frag.remainingTicketsContent?.text = String.format(Locale.ITALY,"%s", cardWrapper.getCard().getRemainingTickets())
                            frag.remainingTicketsContent?.visibility = View.VISIBLE
                            frag.remainingTicketsContainer?.visibility = View.VISIBLE
                            if (cardWrapper.getCard().getRemainingTickets() == 0) frag.remainingTicketsContent?.setTextColor(Color.RED)
                            else frag.remainingTicketsContent?.setTextColor(
                                ContextCompat.getColor(context, R.color.green_700)
                            )
                            // The tariff code fills the zone rows; a null code hides them.
                            val tariffCode = getTariffCode(status!!)
                            if (tariffCode != null) {
                                frag.areasNumberLabel?.visibility = View.VISIBLE
                                frag.areasNumberContent?.visibility = View.VISIBLE
                                frag.areasNumberContainer?.visibility = View.VISIBLE
                                frag.areasNumberContent?.text = tariffCode.toString()
                            } else {
                                frag.areasNumberLabel?.visibility = View.GONE
                                frag.areasNumberContent?.visibility = View.GONE
                                frag.areasNumberContainer?.visibility = View.GONE
                            }
                            // The date and the time are both formatted from the same
                            // last-validation value and are tested separately below.
                            val lastValDateString = cardWrapper.formatDate(cardWrapper.getCard().getLastValidationDate())
                            val lastValTimeString = cardWrapper.formatTime(cardWrapper.getCard().getLastValidationDate())
                            // date shown for a ticket that has not been validated yet
                            if (lastValDateString == "01 gen 2005") {
                                frag.ticketValidationLayout?.visibility = View.GONE
                                frag.minutesExhaustedAdvertise?.text = frag.getString(R.string.bigliettoNonAncoraValidatoAdvise)
                                frag.minutesExhaustedAdvertise?.setTextColor(Color.RED)
                                frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                                showThinContractCard = false
                            } else {
                                frag.ticketValidationLayout?.visibility = View.VISIBLE
                                frag.lastValidationLabel?.text = frag.getString(R.string.dataOraUltimaConvalida)
                                frag.lastValidationLabel?.visibility = View.VISIBLE
                                // A time string of "00:00" is dropped, and only the date is shown.
                                if (lastValTimeString != "00:00") frag.lastValidationContent?.text = "$lastValDateString $lastValTimeString" else frag.lastValidationContent?.setText(
                                    lastValDateString
                                )
                                frag.lastValidationContent?.visibility = View.VISIBLE
                                frag.lastValidationLayout?.orientation = LinearLayout.VERTICAL
                                // Zero or fewer minutes count as used up. The branch then mirrors
                                // the chip-on-paper case, choosing the message by whether any
                                // tickets remain.
                                val remainingMinutes = getRemainingTime(status!!, cardWrapper.getCard())
                                if (remainingMinutes <= 0) {
                                    frag.lastValidationContent?.setTextColor(Color.RED)
                                    frag.minutesRemainingLabel?.visibility = View.GONE
                                    frag.minutesRemainingContent?.visibility = View.GONE
                                    if (cardWrapper.getCard().getRemainingTickets() > 0) frag.minutesExhaustedAdvertise?.text =
                                        frag.getString(R.string.minutiFinitiAdvertise) else frag.minutesExhaustedAdvertise?.text =
                                        frag.getString(R.string.minutiFinitiAndNoMoreTicketsAdvertise)
                                    frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                                    frag.minutesExhaustedAdvertise?.setTextColor(Color.RED)
                                } else {
                                    frag.lastValidationContent?.setTextColor(
                                        ContextCompat.getColor(context, R.color.green_700)
                                    )
                                    frag.minutesRemainingLabel?.text = frag.getString(R.string.minutiRimanenti)
                                    frag.minutesRemainingLabel?.visibility = View.VISIBLE
                                    frag.minutesRemainingContent?.text = String.format(Locale.ITALY,"%s", remainingMinutes.toString())
                                    frag.minutesRemainingContent?.setTextColor(
                                        ContextCompat.getColor(context, R.color.green_700)
                                    )
                                    frag.minutesRemainingContent?.visibility = View.VISIBLE
                                    frag.minutesExhaustedAdvertise?.visibility = View.GONE
                                }
                                // With more than one contract, the button opens the card info
                                // dialog; otherwise it is hidden and its listener cleared.
                                // showThinContractCard is cleared only inside let, so only when
                                // the button view exists. If it does not, the block at the end
                                // overwrites this branch.
                                if (getContracts(cardWrapper.getCard()).size > 1) {
                                    frag.cardDetailsButton?.visibility = View.VISIBLE
                                    frag.cardDetailsButton?.let {
                                        it.setOnClickListener { view -> openChipCardDetails(frag, cardWrapper, view) }
                                        showThinContractCard = false
                                    }
                                } else {
                                    frag.cardDetailsButton?.visibility = View.GONE
                                    frag.cardDetailsButton?.let {
                                        it.setOnClickListener(null)
                                        showThinContractCard = false
                                    }
                                }
                            }
                        } else if (isPeriodType(status!!)) {
                            frag.subscriptionType?.visibility = View.VISIBLE
                            val contract = cardWrapper.getStatus()?.getTariff()
                            val contractLabel = contract?.getDescription()
                            if (contractLabel != null) {
                                frag.subscriptionType?.text = "${cardWrapper.getCardType().name} - $contractLabel"
                            } else frag.subscriptionType?.text = cardWrapper.getCardType().name
                            frag.remainingTicketsLabel?.visibility = View.GONE
                            frag.remainingTicketsContent?.visibility = View.GONE
                            frag.remainingTicketsContainer?.visibility = View.GONE
                            val tariffCode = getTariffCode(status!!)
                            if (tariffCode != null) {
                                frag.areasNumberLabel?.visibility = View.VISIBLE
                                frag.areasNumberContent?.visibility = View.VISIBLE
                                frag.areasNumberContainer?.visibility = View.VISIBLE
                                frag.areasNumberContent?.text = tariffCode.toString()
                            } else {
                                frag.areasNumberLabel?.visibility = View.GONE
                                frag.areasNumberContent?.visibility = View.GONE
                                frag.areasNumberContainer?.visibility = View.GONE
                            }
                            // The start and end dates are passed to formatDate as millisecond
                            // values.
                            val fromDate = status.startDate.time
                            val from = cardWrapper.formatDate(fromDate)
                            val toDate = status.endDate.time
                            val to = cardWrapper.formatDate(toDate)
                            frag.ticketValidationLayout?.visibility = View.VISIBLE
                            frag.lastValidationLayout?.orientation = LinearLayout.HORIZONTAL
                            frag.lastValidationLabel?.text = frag.getString(R.string.validFrom)
                            frag.lastValidationLabel?.visibility = View.VISIBLE
                            frag.lastValidationContent?.text = from
                            frag.lastValidationContent?.visibility = View.VISIBLE
                            frag.minutesRemainingLabel?.text = frag.getString(R.string.validTo)
                            frag.minutesRemainingLabel?.visibility = View.VISIBLE
                            frag.minutesRemainingContent?.text = to
                            frag.minutesRemainingContent?.visibility = View.VISIBLE
                            // The three failing statuses each get their own message in red.
                            // EXPIRED gets abbonamentoScadutoAdvise, NOT_YET_VALID gets
                            // abbonamentoNonAcoraValidoAdvise, and NOT_VALID falls to the else
                            // branch with nessunAbbonamentoValidoAdvise. Any other status hides
                            // the message and colours both dates green.
                            val validity = getValidity(status!!, cardWrapper.getCard())
                            if ((validity === ValidityStatus.NOT_YET_VALID) or (validity === ValidityStatus.NOT_VALID) || (validity === ValidityStatus.EXPIRED)) {
                                when (validity) {
                                    ValidityStatus.EXPIRED -> frag.minutesExhaustedAdvertise?.text = frag.getString(
                                        R.string.abbonamentoScadutoAdvise
                                    )
                                    ValidityStatus.NOT_YET_VALID -> frag.minutesExhaustedAdvertise?.text =
                                        frag.getString(R.string.abbonamentoNonAcoraValidoAdvise)
                                    else -> frag.minutesExhaustedAdvertise?.text = frag.getString(
                                        R.string.nessunAbbonamentoValidoAdvise
                                    )
                                }
                                frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                                frag.lastValidationContent?.setTextColor(Color.RED)
                                frag.minutesRemainingContent?.setTextColor(Color.RED)
                            } else {
                                frag.minutesExhaustedAdvertise?.visibility = View.GONE
                                frag.lastValidationContent?.setTextColor(
                                    ContextCompat.getColor(context, R.color.green_700)
                                )
                                frag.minutesRemainingContent?.setTextColor(
                                    ContextCompat.getColor(context, R.color.green_700)
                                )
                            }
                            if (getContracts(cardWrapper.getCard()).size > 1) {
                                frag.cardDetailsButton?.visibility = View.VISIBLE
                                frag.cardDetailsButton?.let {
                                    it.setOnClickListener { view ->
                                        openSmartCardDetails(
                                            frag, cardWrapper, view
                                        )
                                    }
                                    showThinContractCard = false
                                }
                            } else {
                                frag.cardDetailsButton?.visibility = View.GONE
                                frag.cardDetailsButton?.let {
                                    it.setOnClickListener(null)
                                    showThinContractCard = false
                                }
                            }
                        } else {
                            // A status that is neither a ticket nor a period type shows only the
                            // no-valid-subscription message.
                            frag.remainingTicketsContainer?.visibility = View.GONE
                            frag.ticketValidationLayout?.visibility = View.GONE
                            frag.areasNumberContainer?.visibility = View.GONE
                            frag.minutesExhaustedAdvertise?.text = frag.getString(R.string.nessunAbbonamentoValidoAdvise)
                            frag.minutesExhaustedAdvertise?.setTextColor(Color.RED)
                            frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                            showThinContractCard = false
                        }
                    }
                    // Still true only when no branch cleared it: a null status, or a validated
                    // ticket or period pass whose details button view was not found.
                    if (showThinContractCard) {
                        frag.remainingTicketsContainer?.visibility = View.GONE
                        frag.ticketValidationLayout?.visibility = View.GONE
                        frag.areasNumberContainer?.visibility = View.GONE
                        frag.minutesExhaustedAdvertise?.text = frag.getString(R.string.nessunAbbonamentoValidoAdvise)
                        frag.minutesExhaustedAdvertise?.setTextColor(Color.RED)
                        frag.minutesExhaustedAdvertise?.visibility = View.VISIBLE
                    }
                    // The scroll view is revealed even when only the no-valid-subscription message
                    // is shown, so the card picture stays visible.
                    frag.scrollView?.visibility = View.VISIBLE
                } else frag.scrollView?.visibility = View.GONE

            } catch (e: Exception) {
                e.toString()
                frag.scrollView?.visibility = View.GONE
            }
            AndroidUtils.hideKeyboard(frag.activity)
            frag.progressView?.visibility = View.GONE
        }

        private fun openChipCardDetails(frag: BipCardFragment, cardWrapper: CardReader, view: View) {
            // Opens the card info dialog for the host activity with this card; the clicked view is
            // not read.
            NfcCardInfoDialog.show(frag.activity, cardWrapper)
        }

        private fun openSmartCardDetails(frag: BipCardFragment, cardWrapper: CardReader, view: View) {
            // Opens the same card info dialog as openChipCardDetails, from the period-pass branch.
            NfcCardInfoDialog.show(frag.activity, cardWrapper)
        }

        private fun retrySmartCard(fragment: BipCardFragment, cardWrapper: CardReader) {
            // Used by the delayed retry; it posts the smart card update again through
            // showSmartCard.
            fragment.showSmartCard(cardWrapper)
        }

        /**
         * The card is stored on the new fragment and drawn on its first onResume. The navigator
         * goes into the companion field, replacing the one used by any other instance.
         */
        fun newInstance(
            fragmentNavigator: FragmentNavigator,
            card: Any?
        ): BipCardFragment {
            val fragment = BipCardFragment()
            fragment.cardObject = card
            try {
                navigator = fragmentNavigator
                return fragment
            } catch (e: ClassCastException) {
                throw ClassCastException(
                    fragmentNavigator.toString()
                            + " must implement OnFragmentInteractionListener"
                )
            }
        }
    }
}
