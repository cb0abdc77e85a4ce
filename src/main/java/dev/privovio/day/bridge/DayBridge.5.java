package dev.privovio.day.bridge;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.BridgeState;
import unnamed.DayHostView;
import unnamed.LinearProgressBar;
import unnamed.MaterialColors;
import unnamed.NavMenuModel;
import unnamed.NavMenuView;
import unnamed.NavSuiteView;
import unnamed.SliderTouchListener;
import unnamed.SpinnerProgressBar;
import unnamed.ThemeColors;
import unnamed.ToggleSwitch;
import unnamed.ValueChangeListener;
import unnamed.ValueSlider;
import unnamed.ViewInsets;

/**
 * Static bridge between the native tier and Android views: creates, measures and
 * arranges views, and forwards view events back through {@code nativeOnEvent}.
 */
public final class DayBridge extends DayRuntime {
	public static boolean active;
	public static BridgeState state;
	public static long lastHandle;
	public static String lastText;
	public static final WeakHashMap viewTags = new WeakHashMap<>();
	/** Background tint of each button as created. */
	public static final Map buttonBackgroundTints = new WeakHashMap<>();
	/** Text colors of each button as created. */
	public static final WeakHashMap buttonTextColors = new WeakHashMap<>();
	/** Icon tint of each button as created. */
	public static final WeakHashMap buttonIconTints = new WeakHashMap<>();
	/** [minWidth, minimumWidth, paddingStart, paddingEnd] of each button as created. */
	public static final WeakHashMap buttonMetrics = new WeakHashMap<>();
	public static final WeakHashMap buttonExtras = new WeakHashMap<>();
	/** Checked state a button is restored to after each click, if set. */
	public static final WeakHashMap buttonCheckedStates = new WeakHashMap<>();
	public static final Set hiddenViews = Collections.newSetFromMap(new WeakHashMap<>());
	public static final WeakHashMap viewPaddings = new WeakHashMap<>();
	public static final WeakHashMap viewListeners = new WeakHashMap<>();
	public static final WeakHashMap viewDecorations = new WeakHashMap<>();
	/** Text-field state keyed by its TextInputLayout. */
	public static final WeakHashMap textFieldStates = new WeakHashMap<>();
	public static final WeakHashMap viewConstraints = new WeakHashMap<>();
	public static final Set registeredIds = new HashSet<>();
	public static final Map typefaceCache = new HashMap<>();
	/** Pages marked through markNavChromePage. */
	public static final Set navChromePages = Collections.newSetFromMap(new WeakHashMap<>());
	public static int nextId = 3495;
	/** Bitmaps registered by key, shown by makeImageBitmap. */
	public static final ConcurrentHashMap<Long, Bitmap> bitmaps = new ConcurrentHashMap<Long, Bitmap>();
	public static final Set pendingFocusViews = Collections.newSetFromMap(new WeakHashMap<>());
	public static final HashMap resourceCache = new HashMap<>();
	public static final Set trackedViews = Collections.newSetFromMap(new WeakHashMap<>());

	/** Per-field state of a text field created by makeTextField. */
	public static final class TextFieldState {
		public int inputType;
		public boolean password;
		public boolean readOnly;
		public boolean multiline;
		/** While set, edits and focus changes are not reported. */
		public boolean suppressEvents;
		public int imeOptions;
		public int maxLength;

		public TextFieldState() {}
	}

	public static final class PendingTask {
		public long handle;
		public volatile boolean cancelled;

		public PendingTask() {}
	}

	public static final class NavDrawerMenu extends NavMenuView {
		public NavMenuModel model;
		public ViewGroup container;

		public NavDrawerMenu(Context context) {
			super(context);
		}
	}

	/** Row holder of the lists created by makeList. */
	public static final class BridgeViewHolder extends RecyclerView.ViewHolder {
		public BridgeViewHolder(ShapeLayout item) {
			super(item);
		}
	}

	/** Creates a button; its original colors and sizing are captured for later restyling. */
	public static View makeButton(final long handle, String text) {
		// Filled in the order [minWidth, minimumWidth, paddingStart, paddingEnd], the order
		// buttonMetrics documents.
		int[] metrics = new int[4];
		final MaterialButton button = new MaterialButton(ctx);
		// Defaults are captured right after construction, before the text and line settings below,
		// so the stored values are the ones MaterialButton starts with.
		buttonBackgroundTints.put(button, button.getBackgroundTintList());
		buttonTextColors.put(button, button.getTextColors());
		buttonIconTints.put(button, button.getIconTint());
		metrics[0] = button.getMinWidth();
		metrics[1] = button.getMinimumWidth();
		metrics[2] = button.getPaddingStart();
		metrics[3] = button.getPaddingEnd();
		buttonMetrics.put(button, metrics);
		button.setText(text);
		button.setMaxLines(1);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is reported first. The stored checked state is then reapplied, so a
				// checkable button does not keep a state the click gave it.
				nativeOnEvent(handle, 0, 0.0, null);
				// Restore a stored checked state after the click.
				Boolean checked = (Boolean) buttonCheckedStates.get(button);
				if (checked != null && button.r()) {
					button.setChecked(checked);
				}
			}
		});
		return button;
	}

	public static View makeCanvas(long handle) {
		return new DayCanvasView(ctx, handle);
	}

	public static View makeContainer() {
		return new ShapeLayout(ctx);
	}

	public static View makeCover(long hostHandle, boolean isActivation) {
		return new DayHostView(ctx, hostHandle, isActivation);
	}

	/** Creates a MaterialDivider, or a plain view filled with the theme's divider color. */
	public static View makeDivider(boolean vertical) {
		if (!vertical) {
			return new com.google.android.material.divider.MaterialDivider(ctx);
		}
		View divider = new View(ctx);
		divider.setBackgroundColor(MaterialColors.b(ctx, ThemeColors.dividerColor, 0x33808080));
		return divider;
	}

	/** Creates an image view from a named source, optionally tinted. */
	public static View makeImage(String name, int kind, int tint) {
		View iv = createImageViewFromSource(name, kind);
		if (tint != 0 && iv instanceof ImageView) {
			ImageView imageView = (ImageView) iv;
			if (tint == 1) pendingFocusViews.add(imageView);
			tintImage(imageView, tint);
		}
		return iv;
	}

	/** Creates an image view showing the bitmap registered under {@code key}, if any. */
	public static View makeImageBitmap(long key, int scaling) {
		ImageView iv = createScaledImageView(scaling);
		Bitmap b = bitmaps.get(key);
		if (b != null) iv.setImageBitmap(b);
		return iv;
	}

	/** Creates an image view from encoded image bytes. */
	public static View makeImageBytes(byte[] bytes, int scaling) {
		ImageView iv = createScaledImageView(scaling);
		if (bytes != null) {
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (b != null) iv.setImageBitmap(b);
		}
		return iv;
	}

	/** Creates a text label. */
	public static View makeLabel(String text) {
		DecoratedTextView tv = new DecoratedTextView(ctx);
		tv.setDayText(text);
		return tv;
	}

	/**
	 * Creates a list backed by a {@link PinnedRecyclerView} whose rows are bound by the
	 * native tier, optionally with drag-to-reorder and swipe-to-delete.
	 */
	public static View makeList(long handle, int rowHeight, boolean rowSelectable,
            boolean dragSupported, boolean swipeSupported, String swipeLabel) {
		PinnedRecyclerView pinned = new PinnedRecyclerView(ctx, handle, rowHeight);
		// Reduced motion disables item animations.
		if (isMotionReduced()) {
			pinned.setItemAnimator(null);
		}
		pinned.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(ctx));

		// Report changes of the first visible row back to the native side.
		final int[] lastFirst = new int[]{ -1 };
		final PinnedRecyclerView finalPinned = pinned;
		pinned.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
			@Override public void onScrolled(androidx.recyclerview.widget.RecyclerView rv, int dx, int dy) {
				// While scroll events are suppressed, no first-visible report is sent and
				// lastFirst is left as it was. The pinned header is still updated on every scroll.
				if (finalPinned.suppressScrollEvents) {
					finalPinned.schedulePinnedUpdate();
				} else {
					androidx.recyclerview.widget.LinearLayoutManager lm =
						(androidx.recyclerview.widget.LinearLayoutManager) rv.getLayoutManager();
					int first = lm.d2();
					// A negative result is never reported, and neither is a repeat of the last
					// reported row.
					if (first >= 0 && first != lastFirst[0]) {
						lastFirst[0] = first;
						nativeOnEvent(handle, 12, first, "day-list-first-visible");
					}
				}
				finalPinned.updatePinnedHeader();
			}
		});

		androidx.recyclerview.widget.RecyclerView.Adapter<BridgeViewHolder> adapter =
			new androidx.recyclerview.widget.RecyclerView.Adapter<BridgeViewHolder>() {
				@Override
				public int getItemViewType(int position) {
					// Row kinds as handled below: 0 is a data row, 1 is a heading, 2 is another
					// non-focusable row.
					return finalPinned.rowKindAt(position);
				}

				@Override
				public BridgeViewHolder onCreateViewHolder(ViewGroup parent, int kind) {
					ShapeLayout item = new ShapeLayout(ctx);
					// Every row kind gets the same fixed rowHeight.
					item.setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
					if (kind == 2) {
						item.setFocusable(false);
					} else if (kind == 1) {
						// Non-focusable row announced as an accessibility heading.
						item.setFocusable(false);
						ViewInsets.setAccessibilityHeading(item, true);
					} else {
						// Data row: selectable foreground when rows are selectable.
						if (rowSelectable) setSelectableForeground(item, true);
					}
					return new BridgeViewHolder(item);
				}

				@Override
				public void onBindViewHolder(final BridgeViewHolder holder, int position) {
					nativeListBind(handle, position, holder.itemView);
					// Only kind 0 rows in a selectable list get activation and a click handler.
					// Holders are reused only within one view type, so a data row always has a
					// fresh listener.
					if (rowSelectable && holder.getItemViewType() == 0) {
						applyActivation(holder.itemView, nativeListIsSelected(handle, position));
						holder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								// The position is checked at click time, not captured at bind
								// time. A row that is no longer in the adapter reports nothing.
								int pos = holder.k();
								if (pos != RecyclerView.NO_POSITION) {
									// Event 4 and then event 31 are both sent for the same
									// position.
									nativeOnEvent(handle, 4, pos, "");
									nativeOnEvent(handle, 31, pos, "");
								}
							}
						});
					}
				}

				@Override
				public void onViewRecycled(BridgeViewHolder holder) {
					nativeListRecycle(handle, holder.itemView);
				}
				@Override
				public int getItemCount() { return nativeListLen(handle); }
			};

		pinned.setAdapter(adapter);

		if (dragSupported || swipeSupported) {
			final Paint swipeBg = new Paint();
			swipeBg.setColor(0xFFB3261E);
			final Paint textPaint = new Paint();
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setAntiAlias(true);
			// Uses scaledDensity, so the label is 14sp and follows the user's font scale.
			textPaint.setTextSize(14f * ctx.getResources().getDisplayMetrics().scaledDensity);

			ItemTouchHelper.Callback callback =
				new ItemTouchHelper.Callback() {
					@Override
					public int getMovementFlags(androidx.recyclerview.widget.RecyclerView rv,
									androidx.recyclerview.widget.RecyclerView.ViewHolder vh) {
						// Only data rows (kind 0) can be dragged or swiped.
						if (vh.getItemViewType() != 0) return 0;
						int dragFlags = dragSupported ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
						int swipeFlags = 0;
						// Swipe is offered per row, only toward START, and only when the native
						// side allows deleting that position.
						if (swipeSupported) {
							int pos = vh.k();
							if (pos != androidx.recyclerview.widget.RecyclerView.NO_POSITION
								&& nativeListCanDelete(handle, pos)) {
								swipeFlags = ItemTouchHelper.START;
							}
						}
						return makeMovementFlags(dragFlags, swipeFlags);
					}

					@Override
					public boolean canDropOver(androidx.recyclerview.widget.RecyclerView rv,
										androidx.recyclerview.widget.RecyclerView.ViewHolder src,
										androidx.recyclerview.widget.RecyclerView.ViewHolder tgt) {
						int from = src.k();
						int to = tgt.k();
						if (from == androidx.recyclerview.widget.RecyclerView.NO_POSITION
							|| to == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false;
						// Rows of kind 2 cannot be drop targets.
						if (tgt.getItemViewType() == 2) return false;
						return nativeListCanDrop(handle, from, to);
					}

					@Override
					public boolean r() { return true; }

					@Override
					public void onSwiped(androidx.recyclerview.widget.RecyclerView.ViewHolder vh, int dir) {
						int pos = vh.k();
						if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
						androidx.recyclerview.widget.RecyclerView.Adapter<?> current = finalPinned.getAdapter();
						// The native delete must succeed before the adapter is told about the
						// removal.
						if (nativeListDelete(handle, pos)) {
							if (current != null) {
								((androidx.recyclerview.widget.RecyclerView.Adapter<?>) current).notifyItemRemoved(pos);
								// lastViewportRow is never decremented below 0. For example, 5
								// becomes 4, and 0 stays 0.
								if (finalPinned.lastViewportRow > 0) {
									finalPinned.lastViewportRow -= 1;
								}
							}
						} else if (current != null) {
							// Deletion refused: redraw the swiped row in place.
							((androidx.recyclerview.widget.RecyclerView.Adapter<?>) current).notifyItemChanged(pos);
						}
					}

					@Override
					public boolean onMove(androidx.recyclerview.widget.RecyclerView rv,
									 androidx.recyclerview.widget.RecyclerView.ViewHolder src,
									 androidx.recyclerview.widget.RecyclerView.ViewHolder tgt) {
						int from = src.k();
						int to = tgt.k();
						if (from == androidx.recyclerview.widget.RecyclerView.NO_POSITION
							|| to == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false;
						// A refused move returns false and sends no adapter notification, so the
						// row stays where it is.
						if (!nativeListMove(handle, from, to)) return false;
						androidx.recyclerview.widget.RecyclerView.Adapter<?> a = rv.getAdapter();
						if (a != null) ((androidx.recyclerview.widget.RecyclerView.Adapter<?>) a).notifyItemMoved(from, to);
						return true;
					}

					@Override
					public void u(android.graphics.Canvas c,
								   androidx.recyclerview.widget.RecyclerView rv,
								   androidx.recyclerview.widget.RecyclerView.ViewHolder vh,
								   float dX, float dY,
								   int actionState, boolean isCurrentlyActive) {
						if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
							// Paints the red band uncovered by the swiped row, plus the
							// swipe label when it fits.
							View item = vh.itemView;
							// The band covers the part the row has moved off. For a row spanning
							// 0..1080, dX = -200 gives 880..1080 and dX = +200 gives 0..200.
							float left = dX < 0 ? item.getRight() + dX : item.getLeft();
							float right = dX < 0 ? item.getRight() : item.getLeft() + dX;
							c.drawRect(left, item.getTop(), right, item.getBottom(), swipeBg);

							String label = swipeLabel;
							if (label != null && !label.isEmpty()) {
								float pad = 16f * ctx.getResources().getDisplayMetrics().density;
								// Centers the baseline vertically, where ascent is negative. With
								// height 120, ascent -26 and descent 7, y = top + (120 + 19) / 2 =
								// top + 69.5.
								float y = item.getTop() + (item.getHeight() - (textPaint.descent() + textPaint.ascent())) / 2f;
								float w = textPaint.measureText(label);
								float tx = dX < 0 ? item.getRight() - pad - w : item.getLeft() + pad;
								// The label is drawn only once the band is wider than the text
								// plus padding on both sides. With w = 60 and pad = 32, |dX| must
								// exceed 124.
								if (Math.abs(dX) > w + pad * 2) {
									c.drawText(label, tx, y, textPaint);
								}
							}
						}
						super.u(c, rv, vh, dX, dY, actionState, isCurrentlyActive);
					}
				};
			new ItemTouchHelper(callback).attachToRecyclerView(pinned);
		}

		return pinned;
	}

	public static View makeNavHost(long handle, String title, boolean compact, float elevation) {
		return new NavHostView(ctx, handle, title, compact, elevation);
	}

	/** Creates a navigation menu; selecting an item reports its index. */
	public static View makeNavMenu(final long handle, String items, String selection, String header) {
		NavDrawerMenu menu = new NavDrawerMenu(ctx);
		menu.setBackgroundColor(0);
		menu.setItemIconTintList(null);
		menu.setTag(Long.valueOf(handle));
		if (DayActivity.edgeToEdge) {
			// Keep the items clear of the top inset and the action bar.
			TypedValue value = new TypedValue();
			// Falls back to 0 when the theme does not resolve actionBarSize.
			int actionBarHeight = ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
				? TypedValue.complexToDimensionPixelSize(value.data,
				ctx.getResources().getDisplayMetrics()) : 0;
			menu.setPadding(0, DayActivity.topInset + actionBarHeight, 0, 0);
			menu.setClipToPadding(false);
		}
		// The reported index is the item id minus 16777216, so id 16777219 reports 3.
		menu.setNavigationItemSelectedListener(new NavMenuView.OnItemSelectedListener() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				// Item ids are offset by 0x01000000.
				nativeOnEvent(handle, 4, item.getItemId() - 16777216, null);
				return true;
			}
		});
		populateNavMenu(menu, items, selection, header);
		return menu;
	}

	/** Creates a page container that reports each size change as "width,height". */
	public static View makeNavPage(final long handle, boolean navPageMode) {
		ShapeLayout page = new ShapeLayout(ctx);
		page.navPageMode = navPageMode;
		page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int width = right - left;
				int height = bottom - top;
				// Only size changes are reported; a view that merely moves sends nothing. A
				// 1080x1920 page reports "1080,1920".
				if (width == oldRight - oldLeft && height == oldBottom - oldTop) {
					return;
				}
				nativeOnEvent(handle, 6, 0.0, width + "," + height);
			}
		});
		return page;
	}

	public static View makeNavSuite(long handle, int style) {
		return new NavSuiteView(ctx, handle, style);
	}

	/** Creates a determinate progress bar (0..1000), or an indeterminate spinner. */
	public static View makeProgress(boolean determinate, double fraction) {
		if (determinate) {
			LinearProgressBar p = new LinearProgressBar(ctx);
			// A max of 1000 gives per-mille resolution, so a fraction of 0.5 shows as 500.
			p.setMax(1000);
			p.setIndeterminate(false);
			p.setProgress(toPerMille(fraction));
			return p;
		}
		return new SpinnerProgressBar(ctx);
	}

	/**
	 * Creates a horizontal or vertical scroll view holding a single content container.
	 *
	 * <p>Behavior bits: 1 hides the scroll bars, 2 disables over-scroll, 4 always allows it.
	 */
	public static View makeScroll(final boolean isHorizontal, final int behavior, final float deceleration, final long handle) {
		// The holder lets each scroll view be constructed before its ScrollHandler, which needs
		// the view. holder[0] is still null during construction.
		final ScrollHandler[] holder = new ScrollHandler[1];
		final FrameLayout scroll;
		if (isHorizontal) {
			scroll = new HorizontalScrollFocusView(ctx, holder);
		} else {
			scroll = new ScrollFocusView(ctx, holder);
		}
		holder[0] = new ScrollHandler(scroll, handle, behavior, deceleration, isHorizontal);

		if (scroll instanceof ScrollView) {
			((ScrollView) scroll).setFillViewport(false);
		} else {
			((HorizontalScrollView) scroll).setFillViewport(false);
		}

		final boolean showBars = (behavior & 1) != 0;
		if (showBars) {
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setHorizontalScrollBarEnabled(false);
		}

		// Bit 2 wins when bits 2 and 4 are both set. With neither bit set, the view keeps its
		// default over-scroll mode.
		if ((behavior & 2) != 0) {
			scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} else if ((behavior & 4) != 0) {
			scroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}

		// A ScrollView or HorizontalScrollView accepts only one direct child, so all content goes
		// into this container.
		ShapeLayout inner = new ShapeLayout(ctx);
		scroll.addView(inner);

		return scroll;
	}

	/**
	 * Creates a slider. User changes report the live value; changes outside a drag, and
	 * the end of a drag, also report the final value.
	 */
	public static View makeSlider(final long handle, double value, double min, double max) {
		ValueSlider s = new ValueSlider(ctx);
		s.setValueFrom((float) min);
		s.setValueTo((float) max);
		// The initial value is clamped into [min, max]. For example, value 150 with range 0..100
		// starts at 100.
		final float clamped = (float) Math.max(min, Math.min(max, value));
		s.setValue(clamped);
		// This is an array so both listeners can share and update the flag.
		final boolean[] isDragging = new boolean[]{ false };

		s.addOnChangeListener(new ValueChangeListener() {
			@Override
			public void onValueChange(ValueSlider slider, float value, boolean fromUser) {
				if (fromUser) {
					nativeOnEvent(handle, 3, value, null);
					// Outside a drag the change is also final.
					if (!isDragging[0]) {
						nativeOnEvent(handle, 22, value, null);
					}
				}
			}
		});

		s.addOnSliderTouchListener(new SliderTouchListener() {
			@Override
			public void onStartTrackingTouch(ValueSlider slider) {
				isDragging[0] = true;
			}

			@Override
			public void onStopTrackingTouch(ValueSlider slider) {
				isDragging[0] = false;
				// The end of a drag always reports the final value, even if it did not change.
				nativeOnEvent(handle, 22, slider.getValue(), null);
			}
		});

		return s;
	}

	/** Creates a single-line text field reporting edits, focus changes and submission. */
	public static View makeTextField(final long handle, String text, String hint) {
		TextInputLayout layout = new TextInputLayout(ctx);
		layout.setHint(hint);
		// 16 is Gravity.CENTER_VERTICAL.
		layout.setGravity(16);
		// Uses the layout's context so the field shares the layout's themed context.
		TextInputEditText edit = new TextInputEditText(layout.getContext());
		edit.setText(text);
		edit.setSingleLine(true);
		final TextFieldState fieldState = new TextFieldState();
		// Read after setSingleLine, so the stored input type includes the single-line change.
		fieldState.inputType = edit.getInputType();
		// Keyed by the TextInputLayout, the view returned to callers, not by the edit text.
		textFieldStates.put(layout, fieldState);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				if (!fieldState.suppressEvents) {
					// Every edit reports the whole current text, not the change.
					nativeOnEvent(handle, 1, 0.0, editable.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
		});
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!fieldState.suppressEvents) {
					nativeOnEvent(handle, 16, hasFocus ? 1.0 : 0.0, null);
				}
			}
		});
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Submit on any IME action other than none/unspecified, or on an Enter key press.
				boolean imeAction = actionId != 1 && actionId != 0;
				// 66 is KEYCODE_ENTER and 0 is ACTION_DOWN, so only the key-down half of an Enter
				// press counts.
				boolean enterPressed = event != null && event.getKeyCode() == 66 && event.getAction() == 0;
				if (imeAction || enterPressed) {
					nativeOnEvent(handle, 17, 0.0, null);
				}
				// Returning false leaves the default editor-action handling in place after the
				// event is sent.
				return false;
			}
		});
		// -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
		layout.addView(edit, new LinearLayout.LayoutParams(-1, -2));
		return layout;
	}

	/** Creates a toggle switch reporting its checked state. */
	public static View makeToggle(final long handle, boolean checked, boolean enabled) {
		ToggleSwitch toggle = new ToggleSwitch(ctx);
		toggle.setChecked(checked);
		toggle.setEnabled(enabled);
		// The listener is attached after the initial setChecked, so the starting state is not
		// reported. Later changes are reported whether or not the user made them.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nativeOnEvent(handle, 2, isChecked ? 1.0 : 0.0, null);
			}
		});
		return toggle;
	}

	public static View makeTree(long handle, int rowHeight, boolean rowSelectable) {
		return new TreeListView(handle, rowHeight, rowSelectable);
	}

	public static void markNavChromePage(View view) {
		navChromePages.add(view);
	}

	/** Height of {@code view} measured without constraints. */
	public static int measureHeight(View view) {
		// A spec of (0, 0) is UNSPECIFIED, so the view reports its natural size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		return view.getMeasuredHeight();
	}

	/** Height of {@code view} measured with at most {@code width} pixels of width. */
	public static int measureHeightForWidth(View view, int width) {
		// Integer.MIN_VALUE is the AT_MOST mode bit, so width is capped at width while height
		// stays unconstrained.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
		return view.getMeasuredHeight();
	}

	/**
	 * Measures {@code text} and returns "advance,lineHeight,ascent,capHeight,
	 * boundsLeft,boundsTop,boundsWidth,boundsHeight", tops relative to the line top.
	 */
	public static String measureText(String text, double size, int weight, boolean italic, String family) {
		// 1 is Paint.ANTI_ALIAS_FLAG.
		Paint paint = new Paint(1);
		paint.setTextSize((float) size);
		paint.setTypeface(resolveTypeface(family, weight, italic));
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Negated so ascent is positive, measured from baseline up to the line top.
		float ascent = -fontMetrics.ascent;
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		Rect capBounds = new Rect();
		// Cap height is taken from the bounds of "H" above the baseline.
		paint.getTextBounds("H", 0, 1, capBounds);
		return paint.measureText(text) + "," + (fontMetrics.descent - fontMetrics.ascent) + "," + ascent + "," + -capBounds.top
				+ "," + bounds.left + "," + (bounds.top + ascent) + "," + bounds.width() + "," + bounds.height();
	}

	/** Width of {@code view} measured without constraints. */
	public static int measureWidth(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		return view.getMeasuredWidth();
	}

	public static void mountSettled() {
		if (ctx instanceof DayActivity) ((DayActivity) ctx).onMountSettled();
	}

	/** Moves {@code child} under {@code parent} to {@code index}; a pinned host view stays in place. */
	public static void moveChild(View parent, View child, int index) {
		if (child instanceof DayHostView && ((DayHostView) child).pinned) {
			return;
		}
		View target = unwrapScrollView(parent);
		// If the child is not directly under the unwrapped parent, it is detached and appended
		// through addChild, and index is ignored.
		if (!(target instanceof ViewGroup) || child.getParent() != target) {
			removeChild(child);
			addChild(parent, child);
			return;
		}
		ViewGroup group = (ViewGroup) target;
		// A child already at index is left alone, so it is not detached and re-added.
		if (group.indexOfChild(child) == index) return;
		group.removeView(child);
		// The index is clamped after removal to [0, childCount]. Index 9 with 4 remaining children
		// appends at 4, and a negative index inserts at 0.
		group.addView(child, Math.max(0, Math.min(index, group.getChildCount())));
	}

	/** Copies {@code input} to {@code output}, then closes both. */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		// Both streams are closed even when reading or writing throws. The output is closed before
		// the input.
		try (InputStream in = input; OutputStream out = output) {
			byte[] buffer = new byte[8192];
			while (true) {
				int read = in.read(buffer);
				// -1 marks the end of the stream. A read of 0 also stops the copy.
				if (read <= 0) {
					break;
				}
				out.write(buffer, 0, read);
			}
			out.flush();
		}
	}
}
