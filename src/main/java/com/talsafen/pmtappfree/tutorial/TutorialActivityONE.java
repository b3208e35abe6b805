package com.talsafen.pmtappfree.tutorial;

import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.offlinelib.tutorial.TutorialBaseStep;
import com.talsafen.offlinelib.tutorial.TutorialStep_1;
import com.talsafen.offlinelib.tutorial.TutorialStep_2;
import com.talsafen.offlinelib.tutorial.TutorialStep_3;
import com.talsafen.offlinelib.tutorial.TutorialStep_6;
import com.talsafen.offlinelib.tutorial.TutorialStep_7;
import com.talsafen.offlinelib.tutorial.TutorialStep_InstallOffline;
import com.talsafen.offlinelib.tutorial.TutorialStep_license;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

/**
 * The first-run tutorial of this product: the steps of the base tutorial, with a clipboard page
 * that really starts and stops the clipboard translation service.
 */
public class TutorialActivityONE extends TutorialActivity
{
    /**
     * The clipboard page: turning the switch on starts InterceptClipboardServiceONE with this
     * product's translator, turning it off stops it.
     */
    public static class ClipboardStepONE extends TutorialStep_1
    {
        public ClipboardStepONE()
        {
            // Required empty public constructor
        }

        @Override
        protected void StartClipboardService()
        {
            if (getActivity() != null)
                InterceptClipboardServiceONE.start(getActivity(), new ClipboardTranslatorONE());
        }

        @Override
        protected void StopClipboardService()
        {
            if (getActivity() != null)
                InterceptClipboardServiceONE.stop(getActivity());
        }
    }

    @Override
    protected void initFragments()
    {
        _arrFragments = new TutorialBaseStep[] {TutorialStep_license.newInstance(), TutorialStep_InstallOffline.newInstance(),
                new ClipboardStepONE(), TutorialStep_2.newInstance(), TutorialStep_3.newInstance(),
                TutorialStep_6.newInstance(), TutorialStep_7.newInstance()};
    }
}
