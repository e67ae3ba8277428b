package com.ralnovio.reversiworld;

// The same constants under the name some classes import.
public class AppConfig extends AppConstants {
}
