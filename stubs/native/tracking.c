int tracking_placeholder;
