window.lannPlayer={version:1};
