/*
 * Builds a popup of spline baseline settings whose items depend on the spline method held in the
 * shared property. The Whittaker, BXR and CMX methods get breakpoint-density radio items, and
 * Whittaker and BXR also get a lambda slider on a log10 scale. Listeners copy user choices into
 * one observable string-keyed settings map, which the constructor seeds with the normal breakpoint
 * counts and the default lambdas. Each time the menu is populated, its items are rebuilt and the
 * radio selection and slider are set again from that map. Callers read the subset for the current
 * method through getSplineSettings, and can put a custom breakpoint string into the live map,
 * which enables the custom item.
 */
package bratenia.ccma.ui.spline;

import bratenia.ccma.app.ui.menu.common.SettingsMenuBase;
import bratenia.ccma.core.ui.scaling.DimensionScaler;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.utils.MessageUtils;
import bratenia.utils.log.AppLog;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class SplineSettingsMenu extends SettingsMenuBase{
    /**
     * Single store of all settings for every method, kept by key. It is observable so that the
     * custom item's disable binding recomputes on any put or remove.
     */
    private final ObservableMap<String,Object> settingsMap = FXCollections.observableHashMap();
    /**
     * Read on every listener call and on each populate to decide which keys are written and which
     * items are shown; this class never sets it.
     */
    private final ObjectProperty<SplineMethod> splineTypeProperty;
	private final CustomMenuItem whLambdaLabelItem = new CustomMenuItem(new Label(Messages.bcSettingsWhitLambdaLabel$));
	private final CustomMenuItem bxrLambdaLabelItem = new CustomMenuItem(new Label(Messages.bcSettingsWhitLambdaLabel$));
	/**
	 * Holds the six radio items, so only one density is selected at a time. Each item carries its
	 * own count for each method in its properties map.
	 */
	private final ToggleGroup breakpointGroup = new ToggleGroup();
	private final CustomMenuItem breakpointFreqLabelItem = new CustomMenuItem(new Label(Messages.bcSettingsBreakpointFreqLabel$));
	private final RadioMenuItem lowFreqItem = new RadioMenuItem(Messages.bcSettingsBreakpointFreqLowItemTxt$);
	private final RadioMenuItem normalFreqItem = new RadioMenuItem(Messages.bcSettingsBreakpointFreqNormalItemTxt$);
	private final RadioMenuItem highFreqItem = new RadioMenuItem(Messages.bcSettingsBreakpointFreqHighItemTxt$);
	private final RadioMenuItem vhighFreqItem = new RadioMenuItem(Messages.bcSettingsBreakpointFreqVhighItemTxt$);
	private final RadioMenuItem extremeFreqItem = new RadioMenuItem(Messages.bcSettingsBreakpointFreqExtremeItemTxt$);
	private final CustomMenuItem customDividerItem = new CustomMenuItem(new Label(Messages.bcSettingsCustomBPDividerTxt$));
	private final RadioMenuItem customFreqItem = new RadioMenuItem(Messages.bcSettingsBreakpointFreqCustomItemTxt$);
    /**
     * Slider positions are log10 of lambda, so the bounds and the start value are log10 of the
     * defaults, and toLambda turns a position back into lambda.
     */
    private Slider whLambdaSlider = new Slider(Math.log10(SplineDefaults.whLambdaMin),Math.log10(SplineDefaults.whLambdaMax),Math.log10(SplineDefaults.whLambdaDefault));
    private final Slider bxrLambdaSlider = new Slider(Math.log10(SplineDefaults.bxrLambdaMin),Math.log10(SplineDefaults.bxrLambdaMax),Math.log10(SplineDefaults.bxrLambdaDefault));
	private final CustomMenuItem whLambdaSliderItem = new CustomMenuItem();
	private final CustomMenuItem bxrLambdaSliderItem = new CustomMenuItem();
	
	public SplineSettingsMenu(final ObjectProperty<SplineMethod> splineTypeProperty) {
		Preconditions.checkNotNull(splineTypeProperty);
		this.splineTypeProperty = splineTypeProperty;
		// These locals are assigned once and then captured by the label formatter below, so the
		// labels stay tied to the bounds and start value at construction.
		double whMin,whMax, whValue;
		whLambdaSlider.setPadding(new Insets(DimensionScaler.scale(0.1), 
				DimensionScaler.scale(0.75), 
				DimensionScaler.scale(0.1), 
				DimensionScaler.scale(0.75)));
		whLambdaSlider.setPrefSize(DimensionScaler.scale(14.0),Region.USE_PREF_SIZE);
		whLambdaSliderItem.setContent(new StackPane(whLambdaSlider));
		whLambdaLabelItem.getStyleClass().add("label-item"); //$NON-NLS-1$
		whLambdaLabelItem.setHideOnClick(false); // keep menu open
		whLambdaSliderItem.getStyleClass().add("custom-item"); //$NON-NLS-1$
		whLambdaSliderItem.setHideOnClick(false); // keep menu open
	 
		whLambdaSlider.setShowTickMarks(true); 
		whLambdaSlider.setShowTickLabels(true); 
		whMin = whLambdaSlider.getMin();
		whMax = whLambdaSlider.getMax();
		whValue = whLambdaSlider.getValue();
		// Half the range gives three major ticks: min, midpoint and max. For example, with log
		// bounds 1 and 7 the ticks fall at 1, 4 and 7, and each arrow key moves the slider by 6/12
		// = 0.5.
		whLambdaSlider.setMajorTickUnit((whMax-whMin)/2.0); 
		whLambdaSlider.setMinorTickCount(5); 
		whLambdaSlider.setBlockIncrement((whMax-whMin)/2.0/6.0);
		whLambdaSlider.setLabelFormatter(new StringConverter<Double>() {
			@Override
			public String toString(Double t) { 
				return labelFor(t);
			}

			@Override
			public Double fromString(String string) {
				return parseLabel(string);
			}
			// Returns a label only for a tick exactly equal to the min, the start value or the
			// max, compared with Double.equals. Any other tick gets null and so shows no text,
			// which means the midpoint is labelled normal only when the default lies exactly
			// there.
			private String labelFor(Double value){
				String rval=null;
				if(value.equals(whMin)){
					rval = Messages.bcSettingsWhitLambdaSliderLowTxt$;
				}else if(value.equals(whValue)){
					rval = Messages.bcSettingsWhitLambdaSliderNormalTxt$;
				}else if(value.equals(whMax)){
					rval = Messages.bcSettingsWhitLambdaSliderHighTxt$;
				}
				return rval;
			}
			private Double parseLabel(String string) {
				return null; // tick labels are never parsed back
			}
		});

		// Same layout and tick scheme as the Whittaker slider, but driven by the BXR bounds and
		// default.
		bxrLambdaSlider.setPadding(new Insets(DimensionScaler.scale(0.1), 
				DimensionScaler.scale(0.75), 
				DimensionScaler.scale(0.1), 
				DimensionScaler.scale(0.75)));
		bxrLambdaSlider.setPrefSize(DimensionScaler.scale(14.0),Region.USE_PREF_SIZE);
		bxrLambdaSliderItem.setContent(new StackPane(bxrLambdaSlider));
		bxrLambdaLabelItem.getStyleClass().add("label-item"); //$NON-NLS-1$
		bxrLambdaLabelItem.setHideOnClick(false); // keep menu open
		bxrLambdaSliderItem.getStyleClass().add("custom-item"); //$NON-NLS-1$
		bxrLambdaSliderItem.setHideOnClick(false); // keep menu open
	 
		bxrLambdaSlider.setShowTickMarks(true); 
		bxrLambdaSlider.setShowTickLabels(true); 
		// Captured by the BXR label formatter, in the same way as the Whittaker values.
		double bxrMin = bxrLambdaSlider.getMin();
		double bxrMax = bxrLambdaSlider.getMax(), bxrValue = bxrLambdaSlider.getValue();
		bxrLambdaSlider.setMajorTickUnit((bxrMax-bxrMin)/2.0); 
		bxrLambdaSlider.setMinorTickCount(5); 
		bxrLambdaSlider.setBlockIncrement((bxrMax-bxrMin)/2.0/6.0);
		bxrLambdaSlider.setLabelFormatter(new StringConverter<Double>() {
			@Override
			public String toString(Double t) { 
				return labelFor(t);
			}
			
			@Override
			public Double fromString(String string) {
				return parseLabel(string);
			}
			private String labelFor(Double value){
				String rval=null;
				if(value.equals(bxrMin)){
					rval = Messages.bcSettingsWhitLambdaSliderLowTxt$;
				}else if(value.equals(bxrValue)){
					rval = Messages.bcSettingsWhitLambdaSliderNormalTxt$;
				}else if(value.equals(bxrMax)){
					rval = Messages.bcSettingsWhitLambdaSliderHighTxt$;
				}
				return rval;
			}
			private Double parseLabel(String string) {
				return null; // tick labels are never parsed back
			}
		});
		
		breakpointFreqLabelItem.getStyleClass().add("label-item"); //$NON-NLS-1$
		breakpointFreqLabelItem.setHideOnClick(false); // keep menu open
		customDividerItem.getStyleClass().add("label-item"); //$NON-NLS-1$
		customDividerItem.setHideOnClick(false); // keep menu open
		breakpointGroup.getToggles().add(lowFreqItem);
		breakpointGroup.getToggles().add(normalFreqItem);
		breakpointGroup.getToggles().add(highFreqItem);
		breakpointGroup.getToggles().add(vhighFreqItem);
		breakpointGroup.getToggles().add(extremeFreqItem);
		breakpointGroup.getToggles().add(customFreqItem);
		// Each radio item stores the breakpoint count for each method under a separate key, so one
		// toggle group can serve all three methods.
		lowFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.whLowBreakpoints); //$NON-NLS-1$
		normalFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.whNormalBreakpoints); //$NON-NLS-1$
		highFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.whHighBreakpoints); //$NON-NLS-1$
		vhighFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.whVhighBreakpoints); //$NON-NLS-1$
		extremeFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.whExtremeBreakpoints); //$NON-NLS-1$
		// A count of 0 marks the custom item, and the selection listener turns a 0 into
		// useCustomBPKey = true.
		customFreqItem.getProperties().put("wh_spline.num.bp", 0); //$NON-NLS-1$

		lowFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.bxrLowBreakpoints); //$NON-NLS-1$
		normalFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.bxrNormalBreakpoints); //$NON-NLS-1$
		highFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.bxrHighBreakpoints); //$NON-NLS-1$
		vhighFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.bxrVhighBreakpoints); //$NON-NLS-1$
		extremeFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.bxrExtremeBreakpoints); //$NON-NLS-1$
		customFreqItem.getProperties().put("bxr_spline.num.bp", 0); //$NON-NLS-1$

		lowFreqItem.getProperties().put("spline.num.bp.windows",SplineDefaults.windowsLow); //$NON-NLS-1$
		normalFreqItem.getProperties().put("spline.num.bp.windows",SplineDefaults.windowsNormal); //$NON-NLS-1$
		highFreqItem.getProperties().put("spline.num.bp.windows",SplineDefaults.windowsHigh); //$NON-NLS-1$
		// The high and very-high items share the same window count for CMX.
		vhighFreqItem.getProperties().put("spline.num.bp.windows",SplineDefaults.windowsHigh); //$NON-NLS-1$
		extremeFreqItem.getProperties().put("spline.num.bp.windows",SplineDefaults.windowsExtreme); //$NON-NLS-1$
		customFreqItem.getProperties().put("spline.num.bp.windows",0); //$NON-NLS-1$
		
		// Custom breakpoints start switched off until the custom item, whose count is 0, is
		// selected.
		settingsMap.put("useCustomBPKey", false);
		// Copies the selected item's count into the map under the key of the current method only,
		// so switching method does not overwrite another method's choice.
		breakpointGroup.selectedToggleProperty().addListener((value, oldToggle, newToggle) -> {//NOPMD
			// The selection is null while the group is being cleared, and nothing is written then.
			if(newToggle != null){
		 		if ( splineTypeProperty.get() == SplineMethod.WHITTAKER_SPLINE){
		 			Integer val = (Integer)(newToggle).getProperties().get("wh_spline.num.bp"); //$NON-NLS-1$
		 			AppLog.info("modifying settingsMap_ with " + val + " break points"); //$NON-NLS-1$ //$NON-NLS-2$
		 			settingsMap.put("wh_spline.num.bp", val);
		 			AppLog.info("modifying settingsMap_ with USE_CUSTOM_BP_KEY");
		 			// val == 0 unboxes the Integer, so every item must hold a non-null count for
		 			// the current method's key.
		 			settingsMap.put("useCustomBPKey", val == 0);
		 		}else if(splineTypeProperty.get() == SplineMethod.CMX_SPLINE){
		 			Integer val = (Integer)(newToggle).getProperties().get("spline.num.bp.windows"); //$NON-NLS-1$
				 	settingsMap.put("spline.num.bp.windows", val);
		 			settingsMap.put("useCustomBPKey", val == 0);
				}else if(splineTypeProperty.get() == SplineMethod.BXR_SPLINE) {
	 				Integer val = (Integer)(newToggle).getProperties().get("bxr_spline.num.bp"); //$NON-NLS-1$
				 	settingsMap.put("bxr_spline.num.bp", val);
		 			settingsMap.put("useCustomBPKey", val == 0);
		 		}

			}
		});

		// The custom item stays disabled until some code puts a non-null breakPointsString into
		// the map. The binding is recomputed on every map change.
		customFreqItem.disableProperty().bind( new ObjectBinding(){
			{bind(settingsMap);}
			@Override
			protected Object computeValue() {
				return isUnset();
			}
			protected Boolean isUnset(){
				return settingsMap.get("breakPointsString") == null;
			}
		});

		// Lambda is stored when a drag finishes (valueChanging goes false), or at once when the
		// keyboard or a track click moves the shown slider, and only for the method that owns it.
		whLambdaSlider.valueChangingProperty().addListener((value, oldValue, newValue) -> {
			// newValue false means the drag has just ended, so the lambda is stored once per drag
			// and not at every intermediate position.
			if (splineTypeProperty.get() == SplineMethod.WHITTAKER_SPLINE && !newValue){
				 AppLog.info("lambda has changed"); //$NON-NLS-1$
				 settingsMap.put("wh_spline.lambda", toLambda(whLambdaSlider)); //$NON-NLS-1$
			}
		});
		bxrLambdaSlider.valueChangingProperty().addListener((value, oldValue, newValue) -> {
			if (splineTypeProperty.get() == SplineMethod.BXR_SPLINE && !newValue){
				 AppLog.info("lambda has changed"); //$NON-NLS-1$
				 settingsMap.put("bxr_spline.lambda", toLambda(bxrLambdaSlider)); //$NON-NLS-1$
			}
		});
		// Skips changes made while dragging, which the valueChanging listener handles, and changes
		// made while the menu is hidden, such as setValue during populate.
		whLambdaSlider.valueProperty().addListener((value, oldValue, newValue) -> {
			if (splineTypeProperty.get() == SplineMethod.WHITTAKER_SPLINE && isShowing() && !whLambdaSlider.isValueChanging())
				 settingsMap.put("wh_spline.lambda", toLambda(whLambdaSlider)); //$NON-NLS-1$
		});
		bxrLambdaSlider.valueProperty().addListener((value, oldValue, newValue) -> {
			if (splineTypeProperty.get() == SplineMethod.BXR_SPLINE && isShowing() && !bxrLambdaSlider.isValueChanging())
				 settingsMap.put("bxr_spline.lambda", toLambda(bxrLambdaSlider)); //$NON-NLS-1$
		});

		// Seeds every count and lambda key so that populateItems always finds a value to match
		// against and to cast to Number.
		settingsMap.put("spline.num.bp.windows", normalFreqItem.getProperties().get("spline.num.bp.windows")); //$NON-NLS-1$
		settingsMap.put("wh_spline.num.bp", normalFreqItem.getProperties().get("wh_spline.num.bp")); //$NON-NLS-1$
		settingsMap.put("wh_spline.lambda", toLambda(whLambdaSlider)); //$NON-NLS-1$
		settingsMap.put("bxr_spline.num.bp", normalFreqItem.getProperties().get("bxr_spline.num.bp")); //$NON-NLS-1$
		settingsMap.put("bxr_spline.lambda", toLambda(bxrLambdaSlider)); //$NON-NLS-1$
	}

	/**
	 * Inverts the log scale. For example, a slider at 3.0 gives lambda 1000.0.
	 */
	private double toLambda(final Slider slider){
		return Math.pow(10.0, slider.getValue());
	}
	
	/**
	 * Writes the custom-breakpoint flag and, if it is present, the custom breakpoint string to the
	 * log.
	 */
	private void logSettingsStatus(){
		AppLog.info("will use custom breakpoint= "+settingsMap.get("useCustomBPKey")); //$NON-NLS-1$ //$NON-NLS-2$
		if(settingsMap.get("breakPointsString") == null){ //$NON-NLS-1$
			AppLog.info("status: does not contain custom breakppints"); //$NON-NLS-1$
		}else {
			AppLog.info("status: does contain custom breakppints:"); //$NON-NLS-1$ 
			AppLog.info(settingsMap.get("breakPointsString")); //$NON-NLS-1$
		}

	}

	@Override 
	protected boolean populateItems(final Node anchorNode){
		// The items are rebuilt from scratch on each populate, so the menu always matches the
		// method selected at that moment.
		this.getItems().clear();
		// Each supported method reselects the stored density. When the map holds no matching
		// value, the normal item is chosen, or the custom item for BXR when a breakpoint string
		// exists.
		switch(this.splineTypeProperty.get()){
			case WHITTAKER_SPLINE:
				getItems().add(breakpointFreqLabelItem);
				getItems().add(lowFreqItem);
				getItems().add(normalFreqItem);
				getItems().add(highFreqItem);
				getItems().add(vhighFreqItem);
				getItems().add(extremeFreqItem);
				getItems().add(customDividerItem);
			    getItems().add(customFreqItem);
			    // Every matching toggle is selected in group order, so if two items share a count,
			    // the later one is left selected.
			    for (Toggle t : breakpointGroup.getToggles()){
			    	if(t.getProperties().get("wh_spline.num.bp").equals(settingsMap.get("wh_spline.num.bp"))){ //$NON-NLS-1$ //$NON-NLS-2$
			    		breakpointGroup.selectToggle(t);
			    	}
			    }
			    // With no match, the normal item is selected, and the group listener writes its
			    // count back to the map.
			    if(breakpointGroup.getSelectedToggle() == null){
		    		breakpointGroup.selectToggle(normalFreqItem);
			    }
			    getItems().add(new SeparatorMenuItem());
				getItems().add(whLambdaLabelItem);
				// The stored lambda is applied only when its log lies strictly inside the slider
				// range. At either bound or outside it, the slider keeps its current position.
				double logVal = Math.log10(((Number)settingsMap.get("wh_spline.lambda")).doubleValue()); //$NON-NLS-1$
				if(logVal > whLambdaSlider.getMin() &&
				   logVal < whLambdaSlider.getMax()){
					whLambdaSlider.setValue(logVal);
				}
				getItems().add(whLambdaSliderItem);
				break;
			case BXR_SPLINE:
				getItems().add(breakpointFreqLabelItem);
				getItems().add(lowFreqItem);
				getItems().add(normalFreqItem);
				getItems().add(highFreqItem);
				getItems().add(vhighFreqItem);
				getItems().add(extremeFreqItem);
				getItems().add(customDividerItem);
			    getItems().add(customFreqItem);
			    for (Toggle t : breakpointGroup.getToggles()){
			    	if(t.getProperties().get("bxr_spline.num.bp").equals(settingsMap.get("bxr_spline.num.bp"))){ //$NON-NLS-1$ //$NON-NLS-2$
			    		breakpointGroup.selectToggle(t);
			    	}
			    }
			    if ( breakpointGroup.getSelectedToggle() == null ) {
					// For BXR with no matching count, an existing custom breakpoint string selects
					// the custom item instead of the normal one.
					if ( settingsMap.get("breakPointsString") != null ) { //$NON-NLS-1$
						selectCustomFrequency();
					} else {
						AppLog.info("reverting to normalBpItem_"); //$NON-NLS-1$
		    			breakpointGroup.selectToggle(normalFreqItem);
		    		}
			    }
			    getItems().add(new SeparatorMenuItem());
				getItems().add(bxrLambdaLabelItem);
				// Same strict range check as for Whittaker, applied to the BXR slider.
				double bxrLogVal = Math.log10(((Number)settingsMap.get("bxr_spline.lambda")).doubleValue()); //$NON-NLS-1$
				if ( bxrLogVal > bxrLambdaSlider.getMin() && bxrLogVal < bxrLambdaSlider.getMax() ) {
					bxrLambdaSlider.setValue(bxrLogVal);
				}
				getItems().add(bxrLambdaSliderItem);
				break;
			case CMX_SPLINE:
				getItems().add(breakpointFreqLabelItem);
				getItems().add(lowFreqItem);
				getItems().add(normalFreqItem);
				getItems().add(highFreqItem);
				getItems().add(vhighFreqItem);
				getItems().add(extremeFreqItem);
				getItems().add(customDividerItem);
			    getItems().add(customFreqItem);
				// For CMX, the high and very-high items share a window count, so a stored high
				// count ends with the very-high item selected.
				for (Toggle t : breakpointGroup.getToggles()){
			    	if(t.getProperties().get("spline.num.bp.windows").equals(settingsMap.get("spline.num.bp.windows"))){ //$NON-NLS-1$ //$NON-NLS-2$
			    		breakpointGroup.selectToggle(t);
			    	}
			    }
			    if(breakpointGroup.getSelectedToggle()==null){
		    		breakpointGroup.selectToggle(normalFreqItem);
			    }
				break;
			// These methods have no spline settings, so populating the menu for them throws.
			case LINEAR:
			case FROM_FILE:
			case LAST_BASELINE:
			case NONE:
				AppLog.info( MessageUtils.format( "should not get here " ) ); //$NON-NLS-1$
				throw new UnsupportedOperationException();
			default:
				break;
		}
		AppLog.info("-------------------------------------"); //$NON-NLS-1$
		 AppLog.info("on showing:"); //$NON-NLS-1$
		logSettingsStatus();
		AppLog.info("-------------------------------------"); //$NON-NLS-1$
		// Item building is done first; the return value then comes from the base class.
		return super.populateItems(anchorNode);
	}
	
	public Slider getWhLambdaSlider(){
		return whLambdaSlider;
	}
	
	public Slider getBxrLambdaSlider(){
		return bxrLambdaSlider;
	}

	/**
	 * Returns the live map, not a copy. Puts by the caller fire the listeners and the custom-item
	 * binding.
	 */
	public ObservableMap getSettingsMap() {
		return settingsMap;
	}

	/**
	 * Gathers the entries whose key starts with the current method's key prefix, then adds the
	 * custom breakpoint string when one is present.
	 */
	public Map getSplineSettings() {
		Function<Entry<String, Object>,String> keyFunction = new Function<Entry<String, Object>, String>() {
			public String apply(final Entry<String, Object> entry) { return entry.getKey(); }};
		Function<Entry<String, Object>,Object> valueFunction = new Function<Entry<String, Object>, Object>() {
				public Object apply(final Entry<String, Object> entry) { return entry.getValue(); }};
		@SuppressWarnings("unchecked")
		Map<String,Object> settings = settingsMap.entrySet()
							.stream()
							.filter(p -> p.getKey().startsWith(splineTypeProperty.get().getKeyPrefix()))
							.collect(Collectors.toMap(keyFunction, valueFunction));

		Object bpStrObj = settingsMap.get("breakPointsString");
		if(bpStrObj != null)
			settings.put("breakPointsString", bpStrObj);
		
		// The custom flag is always included, whatever the method's key prefix is.
		settings.put("useCustomBPKey", settingsMap.get("useCustomBPKey"));
		
		return settings;
	}

	/**
	 * Selecting the item through its toggle group fires the selection listener, which stores count
	 * 0 and sets the custom flag for the current method.
	 */
	public void selectCustomFrequency(){
		customFreqItem.setSelected(true);
	}
	
	/**
	 * Selects the high item through its toggle group, so the selection listener stores the high
	 * count for the current method.
	 */
	public void selectHighFrequency(){
		highFreqItem.setSelected(true);
	}

}
